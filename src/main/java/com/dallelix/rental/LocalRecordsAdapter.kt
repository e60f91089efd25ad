/*
 * Binds a list of ShipmentRecord into rows showing the waybill, product, photo count, time and a
 * colored sync label, and forwards row taps to the given callback. The hosting screen replaces the
 * whole list through updateItems whenever new data arrives.
 */
package com.dallelix.rental

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dallelix.rental.data.ShipmentRecord
import com.dallelix.rental.databinding.ItemLocalRecordBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter for the local records list.
 */
class LocalRecordsAdapter(
    private var items: List<ShipmentRecord>,
    private val onItemClick: (ShipmentRecord) -> Unit
) : RecyclerView.Adapter<LocalRecordsAdapter.ViewHolder>() {
    
    /**
     * Swaps in the caller's list and rebinds every row with notifyDataSetChanged; there is no
     * diffing, so no per-item animations.
     */
    fun updateItems(newItems: List<ShipmentRecord>) {
        items = newItems
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemLocalRecordBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.apply {
            textWaybill.text = item.waybill
            textInfo.text = "产品：${item.productName.ifEmpty { "---" }} | 照片：${item.photoUris.size}张"
            
            // Minute precision here, while the detail dialog shows seconds.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            textTimestamp.text = sdf.format(Date(item.timestamp))
            textPhotoCount.text = "${item.photoUris.size}"
            
            // Sync status
            when (item.syncStatus) {
                "SYNCED" -> {
                    textSyncStatus.text = "已同步"
                    textSyncStatus.setTextColor(0xFF10B981.toInt())
                }
                "UPLOADING" -> {
                    val total = item.photoUris.size
                    val uploaded = item.uploadedImageCount
                    // Integer percent: 3 of 7 photos gives 300 / 7 = 42%, and a record with no
                    // photos shows 0 instead of dividing by zero.
                    textSyncStatus.text = "上传中 ${if (total > 0) uploaded * 100 / total else 0}%"
                    textSyncStatus.setTextColor(0xFF3B82F6.toInt())
                }
                "FAILED" -> {
                    textSyncStatus.text = "同步失败"
                    textSyncStatus.setTextColor(0xFFEF4444.toInt())
                }
                else -> {
                    // A pending record with some images already uploaded shows a resume count, for
                    // example 2/5.
                    if (item.uploadedImageCount > 0) {
                        textSyncStatus.text = "待续传 (${item.uploadedImageCount}/${item.photoUris.size})"
                    } else {
                        textSyncStatus.text = "待同步"
                    }
                    textSyncStatus.setTextColor(0xFFF59E0B.toInt())
                }
            }
            
            // Reassigned on every bind so a recycled row reports its current record, not the one
            // it held before.
            root.setOnClickListener { onItemClick(item) }
        }
    }
    
    override fun getItemCount() = items.size
    
    inner class ViewHolder(val binding: ItemLocalRecordBinding) :
        RecyclerView.ViewHolder(binding.root)
}
