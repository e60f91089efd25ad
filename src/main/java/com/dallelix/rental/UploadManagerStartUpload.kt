/*
 * Uploads each shipment record's photos to the API in chunks and saves progress after every
 * accepted chunk, so a record can resume from its last confirmed photo. For each record, the
 * stored uploaded count picks the first photo to send. Chunks are sent with retries, and the
 * record is then marked SYNCED or FAILED. Progress goes to the onState callback on the main
 * dispatcher and to a notification. After the loop, the notification is cancelled and a final
 * summary state is sent with its last flag set to false.
 */
package com.dallelix.rental

import android.app.NotificationManager
import android.content.Context
import com.dallelix.rental.data.AppDatabase
import com.dallelix.rental.data.ShipmentRecord
import com.dallelix.rental.network.ApiClient
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadManagerStartUpload(
    private val records: List<ShipmentRecord>,
    private val context: Context,
    private val onState: (UploadManager.UploadState) -> Unit
) {
    suspend fun CoroutineScope.upload() {
        val total = records.size
        var done = 0; var ok = 0; var fail = 0
        val dao = AppDatabase.getInstance(context).shipmentDao()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        for ((index, record) in records.withIndex()) {
            // Once the scope is cancelled, later records are left untouched, so the final summary
            // can report done less than total.
            if (!isActive) break

            try {
                val photos = record.photoUris
                // Clamps the saved progress: with 5 photos, a stored 7 becomes 5, which skips
                // uploading and marks the record SYNCED, and a negative value becomes 0.
                var totalUploaded = record.uploadedImageCount.coerceIn(0, photos.size)

                // 图片分片上传（每片 3 张，最多 5 次尝试）
                if (totalUploaded < photos.size) {
                    if (totalUploaded == 0) delay(300) // 首次上传前稍作延迟
                    var si = totalUploaded

                    while (si < photos.size) {
                        // Cancellation here throws nothing, so the progress is saved and the
                        // record is still marked FAILED below.
                        if (!isActive) {
                            dao.updateUploadProgress(record.id, totalUploaded)
                            break
                        }

                        // The chunk ends at the chunk size or at the last photo, whichever comes
                        // first; with 8 photos and a chunk size of 3, starting at 6 gives an end
                        // of 8.
                        val ei = minOf(si + UploadManager.CHUNK_SIZE, photos.size)
                        val parts = mutableListOf<MultipartBody.Part>()
                        for (pi in si until ei) {
                            val file = File(photos[pi])
                            // A missing file is skipped, yet it still counts as uploaded once the
                            // rest of its chunk succeeds, because progress jumps to ei.
                            if (file.exists()) {
                                val rb = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                                parts.add(MultipartBody.Part.createFormData("images", file.name, rb))
                            }
                        }

                        // A chunk with no existing files moves on without a request and without
                        // raising totalUploaded, so the record ends FAILED.
                        if (parts.isEmpty()) { si = ei; continue }

                        var chunkOk = false; var retry = 0; var lastErr = ""
                        while (retry < UploadManager.MAX_RETRIES) {
                            try {
                                val resp = ApiClient.apiService.uploadOutboundImage(record.waybill, parts)
                                val body = resp.body()
                                val httpOk = resp.isSuccessful
                                val bizOk = body?.success == true
                                // Both an HTTP success code and a body reporting success are
                                // needed, so a 2xx reply with success false or no body is retried.
                                if (httpOk && bizOk) { chunkOk = true; break }
                                lastErr = "HTTP ${resp.code()}: ${body?.message ?: resp.message()}"
                                AppLogger.i("Upload", "分片$si r$retry 失败: ${lastErr}")
                            } catch (e: Exception) {
                                // Rethrowing lets cancellation pass through the outer catch, which
                                // also rethrows it, instead of counting as a failed attempt.
                                if (e is CancellationException) throw e
                                lastErr = e.message ?: "unknown"
                                AppLogger.i("Upload", "分片$si r$retry 异常: ${lastErr}")
                                // 仅异常时按退避间隔等待后重试
                                if (retry < 4) delay(UploadManager.RETRY_DELAYS[retry])
                            }
                            retry++
                        }

                        if (chunkOk) {
                            totalUploaded = ei
                            // Saving after every chunk is what lets a later run skip photos that
                            // are already confirmed.
                            dao.updateUploadProgress(record.id, totalUploaded)
                            withContext(Dispatchers.Main) {
                                onState(
                                    UploadManager.UploadState(
                                        done, total,
                                        "上传图片: ${record.waybill} (${totalUploaded}/${photos.size})", true
                                    )
                                )
                            }
                            // 状态：图片分片上传
                            UploadManager.updateNotification(
                                nm, done, total,
                                "上传图片: ${record.waybill} (${totalUploaded}/${photos.size})"
                            )
                        } else {
                            AppLogger.e("Upload", "分片$si 最终失败 (5 次重试): $lastErr")
                            // The remaining chunks are abandoned, and the count check below marks
                            // the record FAILED.
                            break
                        }
                        si = ei
                    }
                }

                // The final status depends only on whether every photo index was reached.
                if (totalUploaded < photos.size) {
                    dao.updateSyncStatus(record.id, "FAILED", null); fail++
                } else {
                    dao.updateSyncStatus(record.id, "SYNCED", null); ok++
                }
            } catch (e: Exception) {
                // A cancelled sync leaves the record as it was, to resume from its saved progress.
                if (e is CancellationException) throw e
                // Any other error, such as a database or file failure, fails this record and moves
                // on to the next one.
                dao.updateSyncStatus(record.id, "FAILED", null); fail++
            }

            // done is taken from the index, so it counts every record handled, whether it
            // succeeded or failed.
            done = index + 1
            withContext(Dispatchers.Main) {
                onState(UploadManager.UploadState(done, total, "$ok 成功, $fail 失败", true))
            }
        }
        nm.cancel(UploadManager.NOTIFY_ID)
        // The summary shows the counts only when at least one record failed.
        val summary = if (fail == 0) "全部同步完成" else "完成: $ok 成功, $fail 失败"
        val finalState = UploadManager.UploadState(done, total, summary, false)
        withContext(Dispatchers.Main) { onState(finalState) }
    }
}
