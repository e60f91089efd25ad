/*
 * Keeps a gallery of photos for a shipment in LiveData and mirrors every change into private
 * SharedPreferences as newline-separated "path|timestamp|hash" lines, so the gallery survives
 * process death. Shipments are either saved as a PENDING Room record or uploaded straight away,
 * three photos per multipart request with retries, and afterwards only the photos that were sent
 * are taken out of the gallery. Records still unsynced are handed to UploadManager. The
 * list-changing methods assign LiveData.value directly, so they must run on the main thread.
 */
package com.dallelix.rental

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dallelix.rental.data.AppDatabase
import com.dallelix.rental.data.ShipmentRecord
import com.dallelix.rental.network.ApiClient
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ShipmentViewModel(application: Application) : AndroidViewModel(application) {

    private val shipmentDao = AppDatabase.getInstance(application).shipmentDao()
    private val prefs = application.getSharedPreferences("shipment_cache", Context.MODE_PRIVATE)

    private val _photos = MutableLiveData<List<GalleryItem>>(emptyList())
    val photos: LiveData<List<GalleryItem>> = _photos

    /**
     * Restoring at construction means the first observer of photos already sees the saved list.
     */
    init { restorePhotos() }

    fun addPhoto(path: String, timestamp: Long = System.currentTimeMillis(), hash: String? = null) {
        val list = _photos.value.orEmpty()
        _photos.value = list + GalleryItem(path, timestamp, hash)
        persistPhotos()
    }

    fun removePhoto(pos: Int) {
        val list = _photos.value.orEmpty().toMutableList()
        // An index out of range does nothing and skips the write to preferences.
        if (pos in list.indices) { list.removeAt(pos); _photos.value = list; persistPhotos() }
    }

    fun movePhoto(from: Int, to: Int) {
        val list = _photos.value.orEmpty().toMutableList()
        if (from in list.indices && to in list.indices) {
            // The target index applies after removal, so moving 0 to 2 in [a,b,c] gives [b,c] and
            // then [b,c,a].
            val item = list.removeAt(from); list.add(to, item); _photos.value = list; persistPhotos()
        }
    }

    /**
     * This clears every key in the preferences file, not only the photo list.
     */
    fun clearPhotos() { _photos.value = emptyList(); prefs.edit().clear().apply() }

    // ── persist ──
    private fun persistPhotos() {
        val sb = StringBuilder()
        _photos.value.orEmpty().forEachIndexed { i, item ->
            if (i > 0) sb.append("\n")
            // A missing hash is written as an empty field, such as "/p.jpg|1234|".
            sb.append("${item.path}|${item.timestamp}|${item.hash ?: ""}")
        }
        prefs.edit().putString("photos", sb.toString()).apply()
    }

    private fun restorePhotos() {
        val raw = prefs.getString("photos", null) ?: return
        if (raw.isEmpty()) return
        val list = mutableListOf<GalleryItem>()
        raw.split("\n").forEach { line ->
            if (line.isBlank()) return@forEach
            // A line needs at least a path and a timestamp. A timestamp that does not parse
            // becomes 0, and an empty hash field comes back as "" rather than null.
            val p = line.split("|"); if (p.size >= 2)
                list += GalleryItem(p[0], p[1].toLongOrNull() ?: 0, p.getOrNull(2))
        }
        // If nothing parsed, the gallery stays at the empty list it started with.
        if (list.isNotEmpty()) _photos.value = list
    }

    // ── save to local + immediate upload (streaming, chunked) ──

    fun getAllRecords(): LiveData<List<ShipmentRecord>> = shipmentDao.getAllLive()

    fun saveShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        shipmentType: String = "EXPRESS",
        customerName: String = "",
        callback: (success: Boolean, message: String, recordId: Long) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // Missing hashes are stored as "", so photoHashes stays aligned index by index
                // with photoUris.
                val record = ShipmentRecord(
                    barcode = waybill, waybill = waybill,
                    productName = productName, note = note,
                    photoUris = galleryItems.map { it.path },
                    photoHashes = galleryItems.map { it.hash ?: "" },
                    syncStatus = "PENDING", shipmentType = shipmentType,
                    customerName = customerName
                )
                val id = shipmentDao.insert(record)
                // A throwing callback is ignored so the saved photos are still removed after the
                // record is stored; photos added meanwhile stay.
                try { callback(true, "记录已保存到本地", id) } catch (_: Exception) {}
                _photos.value = _photos.value.orEmpty() - galleryItems.toSet(); persistPhotos()
            } catch (e: Exception) {
                // Any exception from building or inserting the record is reported with record id
                // -1.
                try { callback(false, "保存失败：${e.message}", -1) } catch (_: Exception) {}
            }
        }
    }

    fun saveAndUploadShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        shipmentType: String = "EXPRESS",
        customerName: String = "",
        onProgress: (uploaded: Int, total: Int) -> Unit,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // An empty gallery fails at once, before any network call.
                if (galleryItems.isEmpty()) {
                    try { callback(false, "没有照片") } catch (_: Exception) {}
                    return@launch
                }
                // Chunked streaming upload (3 files per request, up to 3 attempts each)
                val (ok, detail) = uploadInChunks(waybill, galleryItems, onProgress)
                // Photos are kept on failure so the user can try again; on success only the
                // uploaded ones are removed.
                if (ok) { _photos.value = _photos.value.orEmpty() - galleryItems.toSet(); persistPhotos() }
                try { callback(ok, detail) } catch (_: Exception) {}
            } catch (e: Exception) {
                try { callback(false, "网络错误: ${e.message}") } catch (_: Exception) {}
            }
        }
    }

    private suspend fun uploadInChunks(
        waybill: String, items: List<GalleryItem>,
        onProgress: (uploaded: Int, total: Int) -> Unit, startIndex: Int = 0
    ): Pair<Boolean, String> {
        // Delays are used only after an exception: 1000 ms after the first attempt and 2000 ms
        // after the second. The third entry is never read.
        val CHUNK = 3
        val DELAYS = longArrayOf(1000, 2000, 4000)
        // success starts at startIndex, so the progress and result counts include items skipped by
        // a caller that resumes.
        var success = startIndex; var fail = 0; var lastMsg = ""

        for (chunkStart in startIndex until items.size step CHUNK) {
            val chunk = items.subList(chunkStart, minOf(chunkStart + CHUNK, items.size))
            val parts = mutableListOf<MultipartBody.Part>()
            for (item in chunk) {
                val file = File(item.path)
                // Files that do not exist are skipped quietly and are never counted as success or
                // failure.
                if (!file.exists()) continue
                val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                parts += MultipartBody.Part.createFormData("images", file.name, body)
            }
            // If every file in a chunk is missing, the chunk is skipped with no request and no
            // progress call.
            if (parts.isEmpty()) continue

            var chunkOk = false
            // An HTTP error or an unsuccessful body retries at once. Only thrown exceptions wait
            // before the next attempt.
            for (attempt in 0..2) {
                if (chunkOk) break
                try {
                    val resp = ApiClient.apiService.uploadOutboundImage(waybill, parts)
                    if (resp.isSuccessful) {
                        val b = resp.body()
                        if (b?.success == true) {
                            success += parts.size; chunkOk = true
                            lastMsg = "上传成功: ${b.count ?: parts.size}张"
                        } else lastMsg = b?.message ?: "服务器异常"
                    } else lastMsg = resp.body()?.message ?: "服务器异常"
                } catch (e: Exception) {
                    lastMsg = "网络错误: ${e.message}"
                    if (attempt < 2) delay(DELAYS[attempt])
                }
            }
            // The first failed chunk stops the loop, and fail counts only that chunk. For example,
            // with 7 items, if the second chunk fails three times the result is 3 succeeded and 3
            // failed, and item 7 is not counted.
            if (!chunkOk) { fail += chunk.size; break }
            // total includes missing files, so uploaded can end below total even when the upload
            // succeeds.
            onProgress(success, items.size)
        }
        return when {
            // When no request fails, the result is the last server message, or the default if
            // every file was missing. That counts as success, so the caller then removes those
            // photos.
            fail == 0 -> true to (lastMsg.ifEmpty { "上传完成" })
            else -> false to "上传: $success 成功, $fail 失败（下次可继续）"
        }
    }

    /** Sync all unsynced records via UploadManager */
    fun syncUnsyncedRecords(context: Context, onState: (UploadManager.UploadState) -> Unit) {
        viewModelScope.launch {
            val pending = shipmentDao.getUnsynced()
            if (pending.isEmpty()) {
                // Nothing pending is reported as a zero-count state, and UploadManager is not
                // started.
                onState(UploadManager.UploadState(0, 0, "没有待同步记录", false))
                return@launch
            }
            UploadManager.startUpload(context, pending, onState)
        }
    }
}
