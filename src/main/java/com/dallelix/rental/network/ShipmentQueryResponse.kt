package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

// ── 出貨查詢回應 ────────────────────────────────────────
data class ShipmentQueryResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data")    val data: ShipmentListData? = null
)
