/*
 * Retrofit endpoint declarations for uploading, searching and listing shipment records, checking
 * waybills, and looking up or attaching photos to orders by QR content. Every method is a suspend
 * function returning Retrofit's Response wrapper, so an HTTP error status does not throw and
 * callers must check the status and read the body themselves. Paths carry no leading slash, so
 * they resolve against the base URL set on the Retrofit instance, which must end with a slash.
 */
package com.dallelix.rental.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * lookupOrder substitutes the QR text into the URL path and Retrofit URL-encodes it there, while
 * uploadOutboundImage sends the QR as a query parameter and the images as multipart parts in one
 * request.
 */
interface ShipmentApiService {

    /**
     * 上傳完整出貨記錄
     * 對應後端: POST /api/shipments/upload
     */
    @POST("api/shipments/upload")
    suspend fun uploadShipment(
        @Body request: ShipmentUploadRequest
    ): Response<ApiResponse>

    /**
     * 以單號搜尋出貨記錄
     * 對應後端: GET /api/shipments/search?waybill=單號
     */
    @GET("api/shipments/search")
    suspend fun searchShipments(
        @Query("waybill") waybill: String
    ): Response<ShipmentQueryResponse>

    /**
     * 獲取所有出貨記錄
     * 對應後端: GET /api/shipments
     */
    @GET("api/shipments")
    suspend fun getAllShipments(): Response<ShipmentQueryResponse>

    /**
     * 根據裝置 ID 查詢出貨記錄
     * 對應後端: GET /api/shipments/device?deviceId=XXX
     */
    @GET("api/shipments/device")
    suspend fun getShipmentsByDevice(
        @Query("deviceId") deviceId: String
    ): Response<ShipmentQueryResponse>

    /**
     * 檢查物流單號
     * 對應後端: GET /api/shipments/check?waybill=單號
     */
    @GET("api/shipments/check")
    suspend fun checkWaybill(
        @Query("waybill") waybill: String
    ): Response<WaybillCheckResponse>

    /**
     * 以 QR Code 內容查詢訂單資訊
     * 對應後端: GET /api/orders/lookup/{qr}
     */
    @GET("api/orders/lookup/{qr}")
    suspend fun lookupOrder(
        @Path("qr") qr: String
    ): Response<OrderLookupResponse>

    /**
     * 出貨照片針對訂單上傳（公開端點）
     * 對應後端: POST /api/orders/outbound-upload-public
     */
    @Multipart
    @POST("api/orders/outbound-upload-public")
    suspend fun uploadOutboundImage(
        @Query("order_qr") orderQr: String,
        @Part images: List<MultipartBody.Part>
    ): Response<OutboundUploadResponse>
}
