/*
 * Room queries for shipment_records that insert records, read the queue still to be synced, and
 * record sync results and upload counts by row id.
 */
package com.dallelix.rental.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ShipmentDao {

    /**
     * REPLACE makes inserting an existing id overwrite that row; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ShipmentRecord): Long

    /**
     * Oldest first, with PARTIAL_SUCCESS included so partly synced records are picked up again.
     */
    @Query("SELECT * FROM shipment_records WHERE syncStatus IN ('PENDING', 'PARTIAL_SUCCESS') ORDER BY timestamp ASC")
    suspend fun getUnsynced(): List<ShipmentRecord>

    /**
     * The LiveData re-emits whenever the table changes, newest first.
     */
    @Query("SELECT * FROM shipment_records ORDER BY timestamp DESC")
    fun getAllLive(): LiveData<List<ShipmentRecord>>

    @Query("SELECT * FROM shipment_records ORDER BY timestamp DESC")
    suspend fun getAll(): List<ShipmentRecord>

    /**
     * A null remoteId clears any stored server id.
     */
    @Query("UPDATE shipment_records SET syncStatus = :status, remoteId = :remoteId WHERE id = :id")
    suspend fun updateSyncStatus(id: Long, status: String, remoteId: Long?)

    /**
     * Sets the count outright rather than adding to it.
     */
    @Query("UPDATE shipment_records SET uploadedImageCount = :count WHERE id = :id")
    suspend fun updateUploadProgress(id: Long, count: Int)
}
