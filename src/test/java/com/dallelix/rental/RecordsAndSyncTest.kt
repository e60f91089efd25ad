/*
 * Drives the records screen, ShipmentViewModel and UploadManager against a MockWebServer under
 * Robolectric. setUp() installs a dispatcher that logs each upload in received as (order_qr, image
 * count) and answers with success unless the order is in refused. Each test saves the server
 * address when it needs one, inserts records through the DAO, and triggers a sync or save. It then
 * waits with idleUntil and compares requests, stored statuses, list rows, toasts and
 * notifications. The @Volatile fields let a test change the server's answers while uploads run on
 * other threads.
 */
package com.dallelix.rental

import android.app.Notification
import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.dallelix.rental.data.AppDatabase
import com.dallelix.rental.data.ShipmentRecord
import com.dallelix.rental.databinding.ItemLocalRecordBinding
import com.dallelix.rental.network.ApiClient
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecordsAndSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /** (order_qr, number of images) of each request the server received. */
    private val received = Collections.synchronizedList(mutableListOf<Pair<String, Int>>())
    /**
     * The orders the dispatcher answers with success false. It is read on the server's thread and
     * changed by the retry test.
     */
    @Volatile private var refused = setOf("BAD")
    /**
     * Delay before the response headers, raised by tests that must act while a request is still in
     * flight.
     */
    @Volatile private var headersDelayMs = 0L

    /**
     * A getter, so each use asks AppDatabase.getInstance again instead of keeping one DAO.
     */
    private val dao get() = AppDatabase.getInstance(app).shipmentDao()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val order = request.requestUrl!!.queryParameter("order_qr")!!
                // Counts the multipart parts named images, e.g. a body with three such parts gives
                // 3; readUtf8 drains the body, so it is read once per request.
                val images = Regex("name=\"images\"").findAll(request.body.readUtf8()).count()
                received += order to images
                val body = if (order in refused) """{"success":false,"message":"refused"}"""
                    else """{"success":true,"message":"ok","order_no":"$order","count":$images}"""
                // Every response is HTTP 200: refusal shows only in the JSON, and the header delay
                // applies to both kinds of answer.
                return MockResponse().setBody(body).setHeadersDelay(headersDelayMs, TimeUnit.MILLISECONDS)
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
        resetAfterTest()
    }

    /** Saves the server address as settings does; the launcher hands it to ApiClient at start. */
    private fun saveServerAddress() {
        // Stored as host:port with no scheme; the sync tests pass only if this form reaches the
        // server.
        SettingsManager.setServerUrl(app, "127.0.0.1:${server.port}")
        ApiClient.updateBaseUrl(SettingsManager.getServerUrl(app))
    }

    private fun photos(name: String, count: Int) =
        (1..count).map { File(app.filesDir, "$name-$it.jpg").apply { writeText("$name image $it") }.path }

    private fun insert(waybill: String, photoCount: Int, time: Long, status: String = "PENDING", uploaded: Int = 0) =
        runBlocking {
            // The waybill doubles as the barcode; uploadedImageCount says how many of the photos
            // were already sent.
            dao.insert(ShipmentRecord(waybill = waybill, barcode = waybill, productName = "", note = "",
                timestamp = time, photoUris = photos(waybill, photoCount), syncStatus = status,
                uploadedImageCount = uploaded))
        }

    /**
     * first throws if no record has this waybill, so a mistyped name fails the test.
     */
    private fun statusOf(waybill: String) = runBlocking { dao.getAll().first { it.waybill == waybill }.syncStatus }

    private fun openRecords() = Robolectric.buildActivity(LocalRecordsActivity::class.java).setup().get()

    /** Every row of the list, bound as the list binds it (the screen shows only the first few). */
    private fun rows(screen: LocalRecordsActivity): List<ItemLocalRecordBinding> {
        val rv = screen.binding.recordsRecycler
        val adapter = rv.adapter as LocalRecordsAdapter
        // One fresh holder per item, bound directly, so the checks also cover rows the
        // RecyclerView never laid out.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(rv, 0).apply { adapter.bindViewHolder(this, it) }.binding }
    }

    @Test
    fun recordsListNewestFirstWithStatusDetailAndNavigation() {
        val screen = openRecords()
        // Waits for the empty state first, so the rows counted later come from the inserts below
        // and not from an earlier load.
        idleUntil { screen.binding.emptyState.visibility == View.VISIBLE }
        insert("W1", 1, 1_000, "SYNCED")
        insert("W2", 0, 2_000, "FAILED")
        insert("W3", 5, 3_000, "PENDING", uploaded = 2)
        idleUntil { rows(screen).size == 3 }
        assertEquals(View.GONE, screen.binding.emptyState.visibility)
        // Inserted oldest first with timestamps 1000, 2000 and 3000, so the list must show them in
        // reverse.
        assertEquals(listOf("W3", "W2", "W1"), rows(screen).map { it.textWaybill.text.toString() })
        // W3 is PENDING with 2 of its 5 photos uploaded, so its row shows the resume label with
        // 2/5; FAILED and SYNCED records get fixed labels.
        assertEquals(listOf("待续传 (2/5)", "同步失败", "已同步"), rows(screen).map { it.textSyncStatus.text.toString() })
        // The FAILED row's text colour is compared as a packed ARGB int.
        assertEquals(0xFFEF4444.toInt(), rows(screen)[1].textSyncStatus.currentTextColor)

        rows(screen)[0].root.performClick()
        val detail = latestDialogMessage()
        // W3's detail dialog shows the plain pending status, not the resume label its list row
        // carries.
        assertTrue(detail, "运单号：W3" in detail && "照片数量：5 张" in detail && "同步状态：待同步" in detail)

        // Setting selectedItemId fires the bottom bar's listener, which must start the matching
        // activity.
        screen.binding.bottomNav.selectedItemId = R.id.nav_settings
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        screen.binding.bottomNav.selectedItemId = R.id.nav_scan
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun savedShipmentIsStoredPendingAndListed() {
        val screen = openRecords()
        val viewModel = ViewModelProvider(screen)[ShipmentViewModel::class.java]
        val path = photos("S", 1)[0]
        var saved: Boolean? = null
        // The gallery item has a null hash, which the check below expects to be stored as an empty
        // string.
        viewModel.saveShipment("W-NEW", "相机", "", listOf(GalleryItem(path, 1L, null))) { ok, _, _ -> saved = ok }
        idleUntil { rows(screen).any { it.textWaybill.text.toString() == "W-NEW" } }
        assertEquals(true, saved)
        val record = runBlocking { dao.getAll().single() }
        assertEquals(listOf("W-NEW", "PENDING", listOf(path), listOf("")),
            listOf(record.barcode, record.syncStatus, record.photoUris, record.photoHashes))
    }

    @Test
    fun syncSendsChunksResumesMarksRecordsAndRetriesReset() {
        saveServerAddress()
        insert("A", 4, 1_000)
        insert("B", 5, 2_000, "PARTIAL_SUCCESS", uploaded = 3)
        // The value dao.insert returns is kept and passed to resetFailedRecord later.
        val bad = insert("BAD", 2, 3_000)
        val screen = openRecords()
        screen.binding.fabSync.performClick()
        idleUntil(30_000) { latestTopToast() == "完成: 2 成功, 1 失败" }
        // With three images per request: A has 4 photos, sent as 3 and then 1. B has 5 with 3
        // already uploaded, so its remaining 2 go in one request. BAD is refused every time, and
        // the test expects 5 attempts with both photos.
        assertEquals(listOf("A" to 3, "A" to 1, "B" to 2) + List(5) { "BAD" to 2 }, received.toList())
        assertEquals(listOf("SYNCED", "SYNCED", "FAILED"), listOf("A", "B", "BAD").map { statusOf(it) })
        // The list is newest first, so BAD comes first, then B, then A.
        idleUntil { rows(screen).map { it.textSyncStatus.text.toString() } == listOf("同步失败", "已同步", "已同步") }
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "同步完成" } }

        screen.binding.fabSync.performClick()
        // A second sync finds nothing to send, so FAILED records are not picked up again on their
        // own.
        idleUntil { latestTopToast() == "没有待同步记录" }

        refused = emptySet()
        // Puts BAD back to PENDING; with refused now empty, its next upload succeeds in a single
        // request of 2 images.
        UploadManager.resetFailedRecord(app, bad)
        idleUntil { statusOf("BAD") == "PENDING" }
        screen.binding.fabSync.performClick()
        idleUntil(30_000) { latestTopToast() == "全部同步完成" }
        assertEquals("BAD" to 2, received.last())
        assertEquals("SYNCED", statusOf("BAD"))
    }

    @Test
    fun syncWithoutServerAddressAsksForSettings() {
        insert("A", 1, 1_000)
        val screen = openRecords()
        screen.binding.fabSync.performClick()
        // No address was saved here, so the sync button asks for settings instead of uploading.
        assertEquals("请先在设置中启用云端存储并配置服务器地址", latestDialogMessage())
        // button1 is the dialog's positive button; idling the main looper lets the click start
        // SettingsActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(received.isEmpty())
    }

    @Test
    fun saveAndUploadShipmentUploadsInChunksWithProgress() {
        saveServerAddress()
        val viewModel = ShipmentViewModel(app)
        val progress = mutableListOf<Pair<Int, Int>>()
        var result: Pair<Boolean, String>? = null
        headersDelayMs = 200 // so that the photo below is taken while the upload runs
        photos("W5", 4).forEach { viewModel.addPhoto(it, 0L) }
        viewModel.saveAndUploadShipment("W5", "", "", viewModel.photos.value!!,
            onProgress = { done, total -> progress += done to total }, callback = { ok, message -> result = ok to message })
        viewModel.addPhoto("/late.jpg", 9L) // taken during the upload: not sent, so it stays, saved too
        idleUntil { result != null }
        assertEquals(listOf("/late.jpg"), ShipmentViewModel(app).photos.value!!.map { it.path })
        assertEquals(true to "上传成功: 1张", result)
        // Progress is reported after each finished request: 3 of 4 after the first, 4 of 4 after
        // the second.
        assertEquals(listOf(3 to 4, 4 to 4), progress)
        assertEquals(listOf("W5" to 3, "W5" to 1), received.toList())
    }

    @Test
    fun photoListIsPersistedAndRestored() {
        val viewModel = ShipmentViewModel(app)
        viewModel.addPhoto("/a.jpg", 1, "h1")
        viewModel.addPhoto("/b.jpg", 2)
        viewModel.addPhoto("/c.jpg", 3, "h3")
        // Worked through: [a, b, c] becomes [b, c, a] after moving index 0 to 2, then [c, a] after
        // removing index 0, so b, the photo without a hash, is gone.
        viewModel.movePhoto(0, 2)
        viewModel.removePhoto(0)
        // A second ViewModel sees the same order and hashes, so the list is stored and not only
        // held in memory.
        val restored = ShipmentViewModel(app)
        assertEquals(listOf(GalleryItem("/c.jpg", 3, "h3"), GalleryItem("/a.jpg", 1, "h1")), restored.photos.value)
        restored.clearPhotos()
        assertTrue(ShipmentViewModel(app).photos.value!!.isEmpty())
    }

    @Test
    fun cancelUploadStopsRunningSync() {
        saveServerAddress()
        // One second per response keeps the first request open long enough to cancel during it.
        headersDelayMs = 1_000
        // Six photos make two requests of 3, so a second request would reach the server if
        // cancelling did not stop the sync.
        insert("SLOW", 6, 1_000)
        // The callback is left empty; the test watches the server and UploadManager instead.
        ShipmentViewModel(app).syncUnsyncedRecords(app) {}
        idleUntil { server.requestCount == 1 }
        assertTrue(UploadManager.isUploading)
        UploadManager.cancelUpload()
        // isUploading must turn false at once, before the in-flight request returns.
        assertFalse(UploadManager.isUploading)
        // Longer than the 1000 ms header delay, so a second request, if one were sent, would have
        // been counted by now.
        Thread.sleep(1_500)
        assertEquals(1, server.requestCount)
        // A cancelled sync leaves the record PENDING rather than FAILED.
        assertEquals("PENDING", statusOf("SLOW"))
    }

    @Test
    fun version3DatabaseOpensAtVersion5WithItsRows() {
        val file = app.getDatabasePath("scanpack.db").apply { parentFile!!.mkdirs() }
        // Builds the version 3 table by hand without the later columns, so opening it through
        // AppDatabase must upgrade it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE shipment_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "waybill TEXT NOT NULL, barcode TEXT NOT NULL, productName TEXT NOT NULL, note TEXT NOT NULL, " +
                "timestamp INTEGER NOT NULL, photoUris TEXT NOT NULL, photoHashes TEXT NOT NULL, " +
                "syncStatus TEXT NOT NULL, remoteId INTEGER)")
            db.execSQL("INSERT INTO shipment_records (waybill, barcode, productName, note, timestamp, photoUris, " +
                "photoHashes, syncStatus) VALUES ('OLD-1', 'OLD-1', '镜头', '', 5, '[\"/p.jpg\"]', '[]', 'PENDING')")
            // Setting user_version to 3 makes the next open through AppDatabase take the upgrade
            // path.
            db.version = 3
        }
        val record = runBlocking { dao.getAll().single() }
        // Columns added after version 3 come back with their defaults: shipmentType EXPRESS, an
        // empty customerName and an uploadedImageCount of 0.
        assertEquals(listOf("OLD-1", listOf("/p.jpg"), "EXPRESS", "", 0),
            listOf(record.waybill, record.photoUris, record.shipmentType, record.customerName, record.uploadedImageCount))
        assertEquals(5, AppDatabase.getInstance(app).openHelper.readableDatabase.version)
    }
}
