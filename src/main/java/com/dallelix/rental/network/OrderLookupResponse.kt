/*
 * Gson-mapped order details returned for a QR-code lookup; every field has a default, so Kotlin
 * also gets a no-argument constructor and keys missing from the JSON keep zero or empty values.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

/**
 * Both device_names and device_name are mapped as separate strings, and message arrives beside the
 * order fields instead of inside an ApiResponse envelope.
 */
data class OrderLookupResponse(
    @SerializedName("id")
    val id: Long = 0L,

    @SerializedName("order_no")
    val orderNo: String = "",

    @SerializedName("account_id")
    val accountId: String = "",

    @SerializedName("body_serial")
    val bodySerial: String = "",

    @SerializedName("lens_serial")
    val lensSerial: String = "",

    @SerializedName("accessories")
    val accessories: String = "",

    @SerializedName("device_names")
    val deviceNames: String = "",

    @SerializedName("device_name")
    val deviceName: String = "",

    @SerializedName("notes")
    val notes: String = "",

    @SerializedName("message")
    val message: String = ""
)
