package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Result of a media upload.
 */
@Serializable
internal data class MediaUploadOut(
    val ok: Boolean = true,
    val media: MediaOut? = null,
    val url: String = "",
    val name: String = "",
    val size: Long = 0,
    val mime: String = "",
    val kind: String = "",
    val error: String = "",
)
