package com.dallelix.rental

/** One photo of the scan screen's gallery: its file, when it was taken and the SHA-256 hex of it. */
data class GalleryItem(val path: String, val timestamp: Long, val hash: String?)
