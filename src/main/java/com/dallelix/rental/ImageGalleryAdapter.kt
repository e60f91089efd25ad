/*
 * Binds GalleryItem rows for a RecyclerView and reports user actions back by position through
 * three callbacks; it never changes the list itself. The owner edits its own list (delete,
 * reorder) and hands the result to updateItems, which replaces the reference and rebinds every
 * row. A drag is only started here; whoever receives onStartDrag carries it out.
 */
package com.dallelix.rental

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dallelix.rental.databinding.ItemGalleryImageBinding

/**
 * Adapter for the scan screen's photo gallery: a thumbnail per photo (tap to preview), a delete
 * control, and a handle that starts a drag on touch-down.
 */
class ImageGalleryAdapter(
    private var items: List<GalleryItem>,
    private val onDelete: (Int) -> Unit,
    private val onPreview: (Int) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder>() {

    /** Keeps the given list reference and redraws every row, as LocalRecordsAdapter does. */
    fun updateItems(newItems: List<GalleryItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToParent is false because RecyclerView attaches the row itself; the parent still
        // supplies its layout parameters.
        val binding = ItemGalleryImageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.apply {
            // A thumbnail needs only every 8th pixel; a missing file leaves the grey placeholder.
            val options = BitmapFactory.Options().apply { inSampleSize = 8 }
            imageThumb.setImageBitmap(BitmapFactory.decodeFile(item.path, options))
            // Positions are read at tap time, so rows moved by a drag report where they are now.
            imageThumb.setOnClickListener { onPreview(holder.bindingAdapterPosition) }
            buttonDelete.setOnClickListener { onDelete(holder.bindingAdapterPosition) }
            // Returns false so the touch is not consumed and the handle's own handling still runs.
            // Only ACTION_DOWN starts a drag, so later move events of the same gesture do not
            // start it again.
            dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) onStartDrag(holder)
                false
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * Holds the row's binding, so rebinding a recycled row reuses the views found once in
     * onCreateViewHolder.
     */
    inner class ViewHolder(val binding: ItemGalleryImageBinding) :
        RecyclerView.ViewHolder(binding.root)
}
