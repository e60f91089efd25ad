/*
 * Gson mapping of a shipment record: waybill, barcode, product name and note, a timestamp, lists
 * of photo URIs and photo hashes, and the recording device id.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

/**
 * Only shipmentType and customerName have defaults, so every other field must be given when the
 * object is built in Kotlin.
 */
data class ShipmentDto(
    @SerializedName("id")
    val id: Long,

    @SerializedName("waybill")
    val waybill: String,

    @SerializedName("barcode")
    val barcode: String,

    @SerializedName("productName")
    val productName: String,

    @SerializedName("note")
    val note: String,

    @SerializedName("timestamp")
    val timestamp: Long,

    @SerializedName("photoUris")
    val photoUris: List<String>,

    @SerializedName("photoHashes")
    val photoHashes: List<String>,

    @SerializedName("deviceId")
    val deviceId: String,

    // 未指定類型時預設為 EXPRESS
    @SerializedName("shipmentType")
    val shipmentType: String = "EXPRESS",

    @SerializedName("customerName")
    val customerName: String = ""
)
