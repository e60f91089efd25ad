/*
 * Gson-mapped server reply envelope holding a success flag, a message and an untyped optional
 * payload.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: Any? = null
)
