/*
 * Room database holding the shipment_records table as the local offline queue, at schema version
 * 5, with Converters turning list fields into text columns. getInstance builds one shared instance
 * on first use and returns it afterwards, registering the 3→4 and 4→5 migrations so upgraded
 * installs keep their rows.
 */
package com.dallelix.rental.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room 数据库：本地离线队列
 */
@Database(entities = [ShipmentRecord::class], version = 5, exportSchema = true)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun shipmentDao(): ShipmentDao

    companion object {
        /**
         * Both new columns get defaults so existing rows meet NOT NULL; the defaults match
         * ShipmentRecord's Kotlin defaults.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE shipment_records ADD COLUMN shipmentType TEXT NOT NULL DEFAULT 'EXPRESS'")
                db.execSQL("ALTER TABLE shipment_records ADD COLUMN customerName TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Old rows start at 0 uploaded images.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE shipment_records ADD COLUMN uploadedImageCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Volatile makes a finished instance visible to threads taking the unlocked first check.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Second check inside the lock stops two threads that both saw null from building
                // two databases; applicationContext keeps no short-lived Context alive.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "scanpack.db"
                )
                    .addMigrations(MIGRATION_3_4, MIGRATION_4_5)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
