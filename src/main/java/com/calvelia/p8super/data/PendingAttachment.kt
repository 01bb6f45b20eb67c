/*
 * Holds an unsent attachment's location and metadata, and derives an image check and a readable
 * size label from them.
 */
package com.calvelia.p8super.data

/** An attachment that has not been sent yet. */
data class PendingAttachment(
    val uri: String,
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
    val image: Boolean = false,
) {
    val isImage: Boolean get() = image || mime.startsWith("image/")

    val displaySize: String
        get() = when {
            // A size of zero (the default) or less gives an empty label; 1536 bytes gives 1.5 KB.
            size <= 0 -> ""
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> String.format("%.1f KB", size / 1024.0)
            else -> String.format("%.1f MB", size / 1024.0 / 1024.0)
        }
}
