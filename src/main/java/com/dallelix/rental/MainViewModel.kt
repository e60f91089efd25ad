/*
 * Keeps an ordered list of captured photos in LiveData and uploads them for one order. Each edit
 * copies the current list, changes the copy and publishes it, so observers get a new list each
 * time. An upload works on a snapshot, sends the request on the IO dispatcher, and reports the
 * outcome through a callback with a message.
 */
package com.dallelix.rental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallelix.rental.network.ApiClient
import com.dallelix.rental.network.OutboundUploadResponse
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    private val _photos = MutableLiveData<List<GalleryItem>>(emptyList())
    val photos: LiveData<List<GalleryItem>> = _photos

    fun addPhoto(path: String, timestamp: Long, hash: String?) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        list.add(GalleryItem(path, timestamp, hash))
        _photos.value = list
    }

    fun removePhoto(pos: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        if (pos in list.indices) {
            // The backing file is deleted before the entry is dropped; any exception from the
            // delete is swallowed, so the entry is removed either way.
            try { File(list[pos].path).delete() } catch (_: Exception) {}
            list.removeAt(pos)
        }
        // This is published even when pos is out of range, so observers get the same contents
        // again.
        _photos.value = list
    }

    fun movePhoto(from: Int, to: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        if (from !in list.indices || to !in list.indices) return
        // Example: [a,b,c] with from 0 and to 2 becomes [b,c] after removeAt, then [b,c,a].
        list.add(to, list.removeAt(from))
        _photos.value = list
    }

    fun clearPhotos() {
        _photos.value = emptyList()
    }

    fun uploadImages(orderQr: String, onProgress: (Int, Int) -> Unit, callback: (Boolean, String) -> Unit) {
        // This snapshot is taken before launching, so photos added during the upload are not sent,
        // and only the snapshot's photos are removed on success.
        val items = (_photos.value ?: emptyList()).toList()
        if (items.isEmpty()) {
            callback(false, "请先拍照")
            return
        }

        viewModelScope.launch {
            try {
                val service = ApiClient.apiService
                // A missing file throws here, which the outer catch turns into a network error
                // before any request is sent.
                val photoParts = items.mapIndexed { i, item ->
                    val file = File(item.path)
                    if (!file.exists()) {
                        throw Exception("文件不存在: ${item.path}")
                    }
                    ApiClient.createPhotoPart(file, i)
                }

                val response = withContext(Dispatchers.IO) {
                    service.uploadOutboundImage(orderQr, photoParts)
                }

                if (response.isSuccessful && response.body()?.success == true) {
                    // This subtracts the snapshot from the current value, so photos added during
                    // the upload stay.
                    _photos.value = (_photos.value ?: emptyList()) - items.toSet()
                    callback(true, "上传成功: ${response.body()!!.count}张, 订单${response.body()!!.orderNo}")
                } else {
                    // An error status carries its message in the error body.
                    val msg = response.body()?.message ?: runCatching {
                        // Any parse failure becomes null through runCatching, which falls through
                        // to the generic failure message.
                        Gson().fromJson(response.errorBody()?.string(), OutboundUploadResponse::class.java)?.message
                    }.getOrNull() ?: "上传失败"
                    callback(false, msg)
                }
            } catch (e: Exception) {
                callback(false, "网络错误: ${e.message}")
            }
        }
    }
}
