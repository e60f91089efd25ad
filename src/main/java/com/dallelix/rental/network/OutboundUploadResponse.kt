package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

/**
 * Upload reply read by Gson; orderNo and count have Kotlin defaults of "" and 0.
 */
data class OutboundUploadResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("count") val count: Int = 0
)
