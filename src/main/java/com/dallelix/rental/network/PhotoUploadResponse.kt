/*
 * Same success and message envelope as ApiResponse, but data is typed as PhotoUploadData and stays
 * null when absent.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

data class PhotoUploadResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: PhotoUploadData? = null
)
