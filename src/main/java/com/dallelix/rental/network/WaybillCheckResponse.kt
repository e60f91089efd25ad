package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

// ── 運單重複性檢查回應 ──────────────────────────────────
data class WaybillCheckResponse(
    @SerializedName("success")   val success: Boolean,
    @SerializedName("duplicate") val duplicate: Boolean   // true = 已存在
)
