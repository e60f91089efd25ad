/*
 * Builds one Retrofit client on demand, caches it, and hands out the two service interfaces
 * created from it. Reading service builds the client if needed, and apiService reads service first
 * so both share it. updateBaseUrl clears all three cached objects, so the next read rebuilds them
 * against the new address. createPhotoPart turns a file into a multipart part for the upload call.
 */
package com.dallelix.rental.network

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private var retrofit: Retrofit? = null
    private var cachedService: RentalApiService? = null
    private var cachedApiService: ShipmentApiService? = null

    // 默认地址
    var baseUrl: String = "http://192.168.1.100:8001/"
        private set

    fun updateBaseUrl(url: String) {
        val normalized = url.trim().let { if (!it.startsWith("http://") && !it.startsWith("https://")) "http://$it" else it }
            .let { if (!it.endsWith("/")) "$it/" else it }
        // Equal URLs keep the cached services, so repeated calls with the same input rebuild
        // nothing.
        if (normalized != baseUrl) {
            baseUrl = normalized
            // Dropping them makes the next read of service rebuild everything against the new URL.
            retrofit = null
            cachedService = null
            cachedApiService = null
        }
    }

    val service: RentalApiService
        get() {
            // Keyed on cachedService, so Retrofit is rebuilt whenever this cache is empty, even if
            // retrofit is still set.
            if (cachedService == null) {
                val logging = HttpLoggingInterceptor().apply {
                    // BODY logs full headers and bodies of every call, including uploaded image
                    // bytes.
                    level = HttpLoggingInterceptor.Level.BODY
                }
                val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()

                retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                // retrofit was assigned just above, so the !! holds here.
                cachedService = retrofit!!.create(RentalApiService::class.java)
            }
            return cachedService!!
        }

    /** The app's full backend, built from the same Retrofit as service (and rebuilt with it). */
    val apiService: ShipmentApiService
        get() {
            if (cachedApiService == null) {
                service // builds retrofit against the current baseUrl when it is not built yet
                cachedApiService = retrofit!!.create(ShipmentApiService::class.java)
            }
            return cachedApiService!!
        }

    /** 把文件构建成 MultipartBody.Part */
    fun createPhotoPart(file: File, index: Int): MultipartBody.Part {
        val requestBody = file.asRequestBody("image/*".toMediaType())
        // The index keeps parts made in the same millisecond distinct; the .jpg suffix is added
        // whatever the file type.
        val fileName = "photo_${System.currentTimeMillis()}_${index}.jpg"
        return MultipartBody.Part.createFormData("images", fileName, requestBody)
    }
}
