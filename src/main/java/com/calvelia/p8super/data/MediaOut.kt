/*
 * A serializable media item whose defaulted fields let absent values deserialize, with computed
 * checks for voice or image and a human-readable size.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * One media item.
 */
@Serializable
data class MediaOut(
    val id: Int = 0,
    val url: String = "",
    val name: String = "",
    val size: Long = 0L,
    val mime: String = "",
    val kind: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0,
) {
    // Falls back from the declared kind to the MIME type, then to the URL's file extension.
    val isVoice: Boolean
        get() = kind == "voice" ||
            mime.startsWith("audio/") ||
            url.matches(Regex(""".*\.(m4a|aac|mp3|ogg|amr|wav)(\?.*)?""", RegexOption.IGNORE_CASE))

    /**
     * Uses the same fallback order as isVoice, and a query string after the extension still
     * matches.
     */
    val isImage: Boolean
        get() = kind == "image" ||
            mime.startsWith("image/") ||
            url.matches(Regex(""".*\.(png|jpe?g|gif|webp|bmp|heic)(\?.*)?""", RegexOption.IGNORE_CASE))

    val displaySize: String
        get() = when {
            // A zero or negative size shows nothing.
            size <= 0 -> ""
            size < 1024 -> "$size B"
            // For example, 1536 bytes gives "1.5 KB"; the decimal separator follows the default
            // locale.
            size < 1024 * 1024 -> String.format("%.1f KB", size / 1024.0)
            else -> String.format("%.1f MB", size / 1024.0 / 1024.0)
        }
}
