/*
 * Drives the main screen under Robolectric against a local MockWebServer, covering camera capture,
 * code scanning, gallery editing and upload. setUp starts the server, saves its address and only
 * then builds the activity, so the activity starts up with that address. tearDown stops the server
 * and clears shared singletons. takePhotos and scanPicture click a button, play the camera
 * activity it started, and answer that activity's camera intents as the device camera app would.
 * Assertions read the view bindings, the latest toast or dialog, and the view model's photo list.
 */
package com.dallelix.rental

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import com.dallelix.rental.network.ApiClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test method, so each test gets its own server and port.
     */
    private val server = MockWebServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        server.start()
        // Saved as bare host:port; startAppliesSavedServerAndAsksForCamera expects the scheme and
        // trailing slash to be added. This must run before buildActivity, because that test reads
        // the address the activity applied on start.
        SettingsManager.setServerUrl(app, "127.0.0.1:${server.port}")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.shutdown()
        resetAfterTest()
    }

    /**
     * The view model is scoped to main, so this is the photo list that the gallery assertions
     * compare against. The !! assumes the LiveData already holds a value once setup has run.
     */
    private fun photos() = ViewModelProvider(main)[MainViewModel::class.java].photos.value!!

    /** Takes one picture per content through the capture screen, then backs out of the camera. */
    private fun takePhotos(vararg contents: String) {
        // Each OK answer below reads the next camera intent, so the capture activity must send a
        // fresh one after every result. The final cancel must make it finish, or playStarted
        // fails.
        main.binding.buttonCapture.performClick()
        playStarted(main, CameraCaptureActivity::class.java) { capture ->
            for (content in contents) {
                cameraAnswers(capture, Activity.RESULT_OK) { intent ->
                    val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                    // Writes the content's bytes to the EXTRA_OUTPUT uri before the OK result, as
                    // the camera app fills the file before it returns.
                    capture.contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }
                }
            }
            cameraAnswers(capture, Activity.RESULT_CANCELED)
        }
    }

    /**
     * The bitmap goes in the "data" extra, where the camera app returns a thumbnail when no output
     * uri was given.
     */
    private fun scanPicture(picture: Bitmap?) {
        main.binding.buttonScan.performClick()
        playStarted(main, CameraScanActivity::class.java) { scan ->
            cameraAnswers(scan, Activity.RESULT_OK, Intent().putExtra("data", picture))
        }
    }

    @Test
    fun startAppliesSavedServerAndAsksForCamera() {
        assertEquals("http://127.0.0.1:${server.port}/", ApiClient.baseUrl)
        // Camera must be the first permission requested at start.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun takenPhotosLandInGalleryWithHashes() {
        takePhotos("first", "second")
        assertEquals("共 2 张", main.binding.photoCounter.text.toString())
        assertEquals("已保存 2 张照片", ShadowToast.getTextOfLatestToast())
        assertEquals(2, main.binding.photoRecycler.adapter!!.itemCount)
        // digest() resets the MessageDigest after each call, so one instance can hash every item.
        // Each byte becomes two lowercase hex digits, so 0x0a gives "0a", and hashes must follow
        // capture order.
        val sha = MessageDigest.getInstance("SHA-256")
        assertEquals(listOf("first", "second").map { sha.digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } },
            photos().map { it.hash })
        // Backing out at once returns nothing and adds nothing.
        takePhotos()
        // takePhotos() with no contents sends only the cancel.
        assertEquals(2, photos().size)
    }

    @Test
    fun scannedCodeFillsOrderField() {
        // Renders the QR matrix row by row: index it maps to x = it % 240 and y = it / 240, so
        // index 241 is (1,1). Set modules become opaque black, the rest -1, which is opaque white.
        val matrix = QRCodeWriter().encode("ORDER-42", BarcodeFormat.QR_CODE, 240, 240)
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) 0xFF000000.toInt() else -1 }
        scanPicture(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888))
        assertEquals("ORDER-42", main.binding.editOrderQr.text.toString())
        // A picture without a code leaves the field as it is.
        scanPicture(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) })
        assertEquals("未识别到订单码", ShadowToast.getTextOfLatestToast())
        assertEquals("ORDER-42", main.binding.editOrderQr.text.toString())
    }

    @Test
    fun galleryPreviewsDeletesAndReordersByHandle() {
        takePhotos("a", "b", "c")
        val rv = main.binding.photoRecycler
        // Rows are bound after Room posts to the main looper, so wait for all three before
        // findViewHolderForAdapterPosition, which returns null for unbound rows.
        idleUntil { rv.childCount == 3 }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.imageThumb).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Read the path before deleting, since the list shifts afterwards.
        val deleted = photos()[1].path
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.buttonDelete).performClick()
        idleUntil { rv.childCount == 2 }
        // Deleting must also remove the file from disk.
        assertFalse(File(deleted).exists())
        assertEquals("共 2 张", main.binding.photoCounter.text.toString())

        // Drag the first photo by its handle past the second one.
        val first = photos()[0].path
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        val handle = row.findViewById<android.view.View>(R.id.dragHandle)
        // Handle centre in the RecyclerView's coordinates: the row's offset plus the handle's
        // offset. This holds only while the handle's parent is the row itself.
        val x = row.left + handle.left + handle.width / 2f
        val y = row.top + handle.top + handle.height / 2f
        val t = SystemClock.uptimeMillis()
        // All moves run along x, so the assertion expects rows laid out side by side. The 5 px
        // step starts the drag, and 1.2 row widths carries the finger past the next row's
        // midpoint.
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 5f,
                MotionEvent.ACTION_MOVE to row.width * 1.2f, MotionEvent.ACTION_UP to row.width * 1.2f)) {
            // Every event shares down time and event time t, with meta state 0.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx, y, 0))
            // Runs the callbacks each event posts before the next event arrives.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(first, photos()[1].path)
    }

    @Test
    fun uploadSendsGalleryInOrderThenClears() {
        takePhotos("photo-one", "photo-two")
        main.binding.editOrderQr.setText("ORD-7")
        val answer = CountDownLatch(1)
        // The server thread blocks on the latch, which keeps the upload in flight while another
        // photo is taken.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().also { answer.await() }
                .setBody("""{"success":true,"message":"ok","order_no":"ORD-7","count":2}""")
        }
        main.binding.buttonUpload.performClick()
        takePhotos("photo-late") // taken before the server answers: not sent, so it stays
        answer.countDown()
        // The toast is expected to report the count and order number from the JSON response.
        idleUntil { ShadowToast.getTextOfLatestToast() == "上传成功: 2张, 订单ORD-7" }
        val request = server.takeRequest()
        assertEquals("/api/orders/outbound-upload-public?order_qr=ORD-7", request.path)
        val body = request.body.readUtf8()
        // The multipart body must hold exactly two parts named images.
        assertEquals(2, Regex("name=\"images\"").findAll(body).count())
        // Passes only if both markers are present and photo-one comes first: a missing photo-one
        // gives -1, and a missing photo-two gives an empty range.
        assertTrue(body.indexOf("photo-one") in 0 until body.indexOf("photo-two"))
        assertEquals("photo-late", File(photos().single().path).readText())
        // A successful upload must clear the order field.
        assertEquals("", main.binding.editOrderQr.text.toString())
    }

    @Test
    fun refusedOrFailedUploadKeepsCodeAndPhotos() {
        takePhotos("kept")
        main.binding.editOrderQr.setText("ORD-X")
        // On success false the toast is expected to show the server's message.
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"订单不存在"}"""))
        main.binding.buttonUpload.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "订单不存在" }
        // With the server down, the next upload cannot connect and must report a network error.
        server.shutdown()
        main.binding.buttonUpload.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("网络错误") }
        assertEquals("ORD-X", main.binding.editOrderQr.text.toString())
        assertEquals(1, photos().size)
        // After either failure the button must be enabled again, so the user can retry.
        assertTrue(main.binding.buttonUpload.isEnabled)
    }

    @Test
    fun uploadAsksForCodeThenPhotos() {
        // Whitespace only counts as no code.
        main.binding.editOrderQr.setText("  ")
        main.binding.buttonUpload.performClick()
        assertEquals("请先扫描或输入订单码", latestDialogMessage())
        main.binding.editOrderQr.setText("ORD-1")
        main.binding.buttonUpload.performClick()
        assertEquals("请先拍摄出库照片", latestDialogMessage())
        // Neither refusal may reach the server.
        assertEquals(0, server.requestCount)
    }
}
