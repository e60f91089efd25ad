/*
 * Gson model for the "shipments" array nested under the query response's "data" field.
 */
package com.dallelix.rental.network

import com.google.gson.annotations.SerializedName

data class ShipmentListData(
    @SerializedName("shipments")
    val shipments: List<ShipmentDto>
)
