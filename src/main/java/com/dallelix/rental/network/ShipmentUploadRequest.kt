package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

// ── 出貨上傳 ────────────────────────────────────────────
data class ShipmentUploadRequest(
    @SerializedName("waybill")    val waybill: String,
    @SerializedName("barcode")    val barcode: String,
    @SerializedName("productName") val productName: String,
    @SerializedName("note")       val note: String,
    @SerializedName("timestamp")  val timestamp: Long,
    @SerializedName("photoUris")   val photoUris: List<String>,
    @SerializedName("photoHashes") val photoHashes: List<String>,
    @SerializedName("deviceId")    val deviceId: String,
    @SerializedName("shipmentType") val shipmentType: String = "EXPRESS",
    @SerializedName("customerName")  val customerName: String = ""
)
