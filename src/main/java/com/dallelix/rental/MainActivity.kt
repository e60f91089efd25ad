/*
 * Collects outbound photos for an order code and uploads them with the order code. The camera
 * screen returns parallel lists of paths, timestamps and hashes, which are fed one by one into the
 * view model. The scan screen returns a code that fills the order field. The upload button checks
 * both inputs and then hands the work to the view model, reporting progress back into the views.
 * The photo list in the view model is the single source for the thumbnail strip and counter, which
 * the observer refreshes after every add, delete or reorder.
 */
package com.dallelix.rental

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallelix.rental.databinding.ActivityMainBinding
import com.dallelix.rental.network.ApiClient
import java.io.File

class MainActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var galleryAdapter: ImageGalleryAdapter
    /**
     * Nullable because the adapter's drag lambda is created before the helper exists; until setup
     * finishes, the safe call makes a drag request do nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    lateinit var binding: ActivityMainBinding

    /**
     * Launchers are registered as property initializers, so registration happens during
     * construction, before the activity starts, as the result API requires.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            Toast.makeText(this, "摄像头权限已允许", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_LONG).show()
        }
    }

    private val scanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result with a non-blank extra changes the field; a cancel or blank result
            // keeps whatever text was already there.
            val barcode = result.data?.getStringExtra("barcode_value")
            if (!barcode.isNullOrBlank()) {
                binding.editOrderQr.setText(barcode)
                Toast.makeText(this, "扫码成功: $barcode", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val captureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val paths = result.data?.getStringArrayListExtra("photo_paths")
            // The three arrays are read by the same index. A missing or shorter timestamp array
            // falls back to the current time, and an empty or missing hash becomes null. For
            // example, 3 paths with 2 timestamps give photo 3 the time of this callback.
            val timestamps = result.data?.getLongArrayExtra("photo_timestamps")
            val hashes = result.data?.getStringArrayListExtra("photo_hashes")
            if (!paths.isNullOrEmpty()) {
                paths.forEachIndexed { i, path ->
                    val ts = timestamps?.getOrNull(i) ?: System.currentTimeMillis()
                    val hash = hashes?.getOrNull(i)?.takeIf { it.isNotEmpty() }
                    viewModel.addPhoto(path, ts, hash)
                }
                Toast.makeText(this, "已保存 ${paths.size} 张照片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The stored server URL is pushed into the API client here, before any upload can be
        // started.
        val savedUrl = SettingsManager.getServerUrl(this)
        ApiClient.updateBaseUrl(savedUrl)

        checkCameraPermission()
        // Must run before the observer below, because that observer uses the lateinit adapter
        // built here.
        setupGalleryRecyclerView()

        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.buttonCapture.setOnClickListener {
            captureLauncher.launch(Intent(this, CameraCaptureActivity::class.java))
        }

        // 扫描订单码按钮 — 扫码写入输入框
        binding.buttonScan.setOnClickListener {
            scanLauncher.launch(Intent(this, CameraScanActivity::class.java))
        }

        // 上传按钮
        binding.buttonUpload.setOnClickListener {
            val orderQr = binding.editOrderQr.text.toString().trim()
            if (orderQr.isEmpty()) {
                AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("请先扫描或输入订单码").setPositiveButton("确定", null).show()
                return@setOnClickListener
            }
            // Uploading requires a non-blank order code and at least one photo; each missing input
            // shows its own dialog and stops here.
            if (viewModel.photos.value.isNullOrEmpty()) {
                AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("请先拍摄出库照片").setPositiveButton("确定", null).show()
                return@setOnClickListener
            }
            // The button stays disabled until the completion callback re-enables it, so a second
            // upload cannot start while one is running.
            binding.buttonUpload.isEnabled = false
            binding.uploadProgressLayout.visibility = View.VISIBLE
            // The earlier check has already returned for a null or empty list.
            val total = viewModel.photos.value!!.size
            binding.uploadProgressBar.max = total
            binding.uploadProgressBar.progress = 0
            binding.uploadProgressText.text = "上传中 0/$total"

            // The progress lambda writes to views directly, while the completion callback is
            // wrapped in runOnUiThread.
            viewModel.uploadImages(
                orderQr = orderQr,
                onProgress = { current, total ->
                    binding.uploadProgressBar.progress = current
                    binding.uploadProgressText.text = "上传中 $current/$total"
                },
                callback = { success, message ->
                    runOnUiThread {
                        binding.uploadProgressLayout.visibility = View.GONE
                        binding.buttonUpload.isEnabled = true
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        if (success) {
                            // Only the order code is cleared on success; the photo list is left
                            // unchanged here.
                            binding.editOrderQr.text?.clear()
                        }
                    }
                }
            )
        }

        // Fires with the current list when the activity becomes active, and again on every change.
        viewModel.photos.observe(this) { photos ->
            galleryAdapter.updateItems(photos)
            binding.photoCounter.text = "共 ${photos.size} 张"
        }
    }

    // ═══════ 照片缩略图画廊 ═══════

    private fun setupGalleryRecyclerView() {
        // Seeded with the current list, or an empty one; later lists arrive through updateItems in
        // the observer.
        galleryAdapter = ImageGalleryAdapter(
            items = viewModel.photos.value ?: emptyList(),
            onDelete = { position ->
                viewModel.removePhoto(position)
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            },
            onPreview = { position -> showPhotoPreview(position) },
            onStartDrag = { holder -> itemTouchHelper?.startDrag(holder) }
        )
        binding.photoRecycler.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
        binding.photoRecycler.adapter = galleryAdapter

        // Drag is allowed in all four directions, and the swipe flags are 0, so swiping is
        // disabled.
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                // Each step of a drag reorders the list in the view model, and the observer then
                // pushes the new order to the adapter. Returning true lets the helper treat the
                // move as accepted.
                viewModel.movePhoto(vh.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            // Long-press dragging is off, so a drag starts only when the adapter calls
            // onStartDrag.
            override fun isLongPressDragEnabled(): Boolean = false
        }
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(binding.photoRecycler)
        itemTouchHelper = helper
    }

    private fun showPhotoPreview(position: Int) {
        // An out-of-range position or a missing file shows nothing.
        val item = viewModel.photos.value?.getOrNull(position) ?: return
        val file = File(item.path)
        if (!file.exists()) return
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val imageView = ImageView(this)
        // Decodes the file at full size, with no sampling.
        imageView.setImageBitmap(BitmapFactory.decodeFile(item.path))
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // A tap anywhere on the image closes the full-screen dialog.
        imageView.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(imageView)
        dialog.window?.let { it.setLayout(MATCH_PARENT, MATCH_PARENT); it.setGravity(Gravity.CENTER) }
        dialog.show()
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is made only when the permission is not yet granted. Its result only
            // shows a toast; the capture button stays usable either way.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
