/*
 * Runs at most one background upload of shipment records at a time and shows its state in a
 * status-bar notification. startUpload saves the application context, makes sure the notification
 * channel exists, and launches an IO coroutine that passes the records and callback to
 * UploadManagerStartUpload. When its upload() returns, the coroutine posts a completion notice.
 * Progress and completion notices share NOTIFY_ID, so each one replaces the last.
 */
package com.dallelix.rental

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.dallelix.rental.data.AppDatabase
import com.dallelix.rental.data.ShipmentRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object UploadManager {

    internal const val NOTIFY_ID = 1001
    private const val CHANNEL_ID = "upload_progress"
    internal const val CHUNK_SIZE = 3
    /**
     * Holds five entries, the same count as MAX_RETRIES.
     */
    internal val RETRY_DELAYS = longArrayOf(1500, 2000, 3000, 5000, 8000)
    internal const val MAX_RETRIES = 5

    data class UploadState(
        val progress: Int = 0,
        val total: Int = 0,
        val status: String = "",
        val isUploading: Boolean = false
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later uploads and
     * resets can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    // Application context used to build progress notifications
    private var appContext: Context? = null

    val isUploading: Boolean get() = job?.isActive == true

    fun startUpload(
        context: Context,
        records: List<ShipmentRecord>,
        onState: (UploadState) -> Unit
    ) {
        // A call made while an upload is running is dropped, together with its records and
        // callback.
        if (isUploading) return
        appContext = context.applicationContext
        createChannel(context)
        job = scope.launch {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            with(UploadManagerStartUpload(records, context, onState)) { upload() }
            nm.notify(NOTIFY_ID, NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentTitle("同步完成")
                .setContentText("图片上传完成")
                .build())
        }
    }

    fun cancelUpload() {
        job?.cancel()
        job = null
    }

    /**
     * Runs on the shared scope, so this returns before the record is reset to progress 0 and
     * PENDING.
     */
    fun resetFailedRecord(context: Context, id: Long) {
        scope.launch {
            val dao = AppDatabase.getInstance(context).shipmentDao()
            dao.updateUploadProgress(id, 0)
            dao.updateSyncStatus(id, "PENDING", null)
        }
    }

    internal fun updateNotification(nm: NotificationManager, progress: Int, total: Int, text: String) {
        // Before the first startUpload there is no context, so the update is skipped silently.
        val context = appContext ?: return
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("后台上传中")
            .setContentText(text)
            .setProgress(total, progress, false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        nm.notify(NOTIFY_ID, n)
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26. Creating a channel whose ID is already
        // registered does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "后台上传", NotificationManager.IMPORTANCE_LOW).apply {
                description = "出库图后台上传进度"
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
}
