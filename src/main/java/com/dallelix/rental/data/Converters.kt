/*
 * Stores List<String> fields such as photoUris and photoHashes as JSON text for Room and reads
 * them back.
 */
package com.dallelix.rental.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Room 类型转换器：List<String> ↔ JSON String
 */
class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromUriList(uris: List<String>): String = gson.toJson(uris)

    @TypeConverter
    fun toUriList(value: String): List<String> {
        // The TypeToken subclass keeps the generic List<String> type, which a plain class literal
        // would erase.
        val type = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(value, type)
    }
}
