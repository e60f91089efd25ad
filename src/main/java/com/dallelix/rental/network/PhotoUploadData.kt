/*
 * Payload carrying the URL the server reports for one uploaded photo.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

data class PhotoUploadData(
    @SerializedName("photoUrl")
    val photoUrl: String
)
