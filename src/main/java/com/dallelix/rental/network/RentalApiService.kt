/*
 * Declares the single photo upload endpoint: the order QR is sent as a query parameter and the
 * photos as multipart parts. The call returns the Retrofit Response, so callers check the HTTP
 * status themselves.
 */
package com.dallelix.rental.network

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface RentalApiService {

    /**
     * 上传出库图片（入参为订单二维码）
     * @param orderQr 订单二维码
     * @param images  图片列表（Multipart）
     */
    @Multipart
    @POST("api/orders/outbound-upload-public")
    suspend fun uploadOutboundImage(
        @Query("order_qr") orderQr: String,
        @Part images: List<MultipartBody.Part>
    ): Response<OutboundUploadResponse>
}
