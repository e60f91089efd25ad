package com.dallelix.rental.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room 实体：出库记录
 */
@Entity(tableName = "shipment_records")
data class ShipmentRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val waybill: String,
    val barcode: String,
    val productName: String,
    val note: String,
    val timestamp: Long = System.currentTimeMillis(),
    /** 本地图片 URI 列表 */
    val photoUris: List<String>,
    val photoHashes: List<String> = emptyList(),
    /** 同步状态，默认 PENDING */
    val syncStatus: String = "PENDING",
    val uploadedImageCount: Int = 0,
    /** 服务器端记录 ID */
    val remoteId: Long? = null,
    val shipmentType: String = "EXPRESS",
    val customerName: String = ""
)
