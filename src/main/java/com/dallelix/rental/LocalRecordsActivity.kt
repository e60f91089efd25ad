/*
 * Shows every stored shipment record from ShipmentViewModel in a list, swapping in an empty-state
 * view when there are none, and opens a detail dialog when a row is tapped. Records flow from the
 * view model's LiveData into LocalRecordsAdapter, which hands tapped rows back to
 * showRecordDetail. The bottom navigation moves to the scan and settings screens. The sync button
 * first checks the cloud-storage setting, then asks the view model to upload unsynced records and
 * reports progress through toasts.
 */
package com.dallelix.rental

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dallelix.rental.data.ShipmentRecord
import com.dallelix.rental.databinding.ActivityLocalRecordsBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local Records - Shows all stored scan records.
 * Includes bottom navigation for app-wide navigation.
 */
class LocalRecordsActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before any setup method runs, since each of them reads views from it.
     */
    lateinit var binding: ActivityLocalRecordsBinding
    private val viewModel: ShipmentViewModel by viewModels()
    private lateinit var adapter: LocalRecordsAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocalRecordsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // setupRecyclerView assigns the lateinit adapter that the records observer later writes
        // into.
        setupRecyclerView()
        setupBottomNav()
        observeRecords()
        setupSyncFab()
    }
    
    private fun setupRecyclerView() {
        adapter = LocalRecordsAdapter(emptyList()) { record ->
            showRecordDetail(record)
        }
        binding.recordsRecycler.layoutManager = LinearLayoutManager(this)
        binding.recordsRecycler.adapter = adapter
    }
    
    private fun setupBottomNav() {
        // Set before the listener is attached, so highlighting the records tab here triggers no
        // navigation.
        binding.bottomNav.selectedItemId = R.id.nav_records
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_scan -> {
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP finishes anything stacked above an existing instance in the task,
                    // so switching tabs back and forth does not keep growing the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    // Zero enter and exit animations make the tab switch look instant.
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.nav_settings -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    true
                }
                // Reselecting the current tab consumes the event without navigating, while
                // returning false for unknown items leaves the selection unchanged.
                R.id.nav_records -> true
                else -> false
            }
        }
    }
    
    private fun observeRecords() {
        viewModel.getAllRecords().observe(this) { records ->
            if (records.isNullOrEmpty()) {
                binding.emptyState.visibility = View.VISIBLE
                binding.recordsRecycler.visibility = View.GONE
            } else {
                binding.emptyState.visibility = View.GONE
                binding.recordsRecycler.visibility = View.VISIBLE
                adapter.updateItems(records)
            }
        }
    }
    
    private fun showRecordDetail(record: ShipmentRecord) {
        // Date reads the timestamp as epoch milliseconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeStr = sdf.format(Date(record.timestamp))
        // Any status other than SYNCED or FAILED, including UPLOADING, falls into the pending
        // label here, unlike the list rows.
        val syncStatusText = when (record.syncStatus) {
            "SYNCED" -> "已同步"
            "FAILED" -> "同步失败"
            else -> "待同步"
        }
        val message = buildString {
            append("运单号：${record.waybill}\n")
            append("\n产品信息：${record.productName.ifEmpty { "---" }}")
            append("\n\n备注：${record.note.ifEmpty { "---" }}")
            append("\n\n时间：$timeStr")
            append("\n\n照片数量：${record.photoUris.size} 张")
            append("\n\n同步状态：$syncStatusText")
            // The cloud ID line appears only once the record carries a remoteId.
            if (record.remoteId != null) {
                append("\n\n云端ID：${record.remoteId}")
            }
        }
        
        AlertDialog.Builder(this)
            .setTitle("记录详情")
            .setMessage(message)
            .setPositiveButton("关闭", null)
            .show()
    }
    
    private fun setupSyncFab() {
        binding.fabSync.setOnClickListener {
            // Read on every click, so a change made in settings applies without recreating this
            // screen.
            val cloudEnabled = SettingsManager.isCloudStorageEnabled(this)
            
            if (!cloudEnabled) {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("请先在设置中启用云端存储并配置服务器地址")
                    .setPositiveButton("去设置") { _, _ ->
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }
                    .setNegativeButton("取消", null)
                    .show()
                return@setOnClickListener
            }
            
            // Blocks overlapping sync runs; it is re-enabled only when the callback reports a
            // state that is no longer uploading.
            binding.fabSync.isEnabled = false
            
            AppLogger.i("Records", "开始一键同步")
            TopToast.show(this, getString(R.string.syncing), TopToast.Type.INFO)
            
            // The callback can fire many times: each uploading state shows a progress toast, for
            // example progress 2 and total 5 formatted into sync_progress, and a final state shows
            // its status as a success toast.
            viewModel.syncUnsyncedRecords(this) { state ->
                if (state.isUploading) {
                    val msg = getString(R.string.sync_progress, state.progress, state.total)
                    TopToast.show(this, msg, TopToast.Type.INFO)
                } else {
                    binding.fabSync.isEnabled = true
                    AppLogger.i("Records", "同步完成: ${state.status}")
                    TopToast.show(this, state.status, TopToast.Type.SUCCESS)
                }
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Re-highlights this tab when the screen returns to the front; the listener answers true
        // for nav_records, so nothing navigates.
        binding.bottomNav.selectedItemId = R.id.nav_records
    }
}
