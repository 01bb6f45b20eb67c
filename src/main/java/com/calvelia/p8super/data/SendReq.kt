/*
 * Serializable request body carrying text plus optional mentions, location, reply target, media
 * and kind; nullable fields default to null.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendReq(
    val body: String, val mentions: List<Int> = emptyList(),
    val lat: Double? = null, val lon: Double? = null, val acc: Float? = null, val src: String? = null,
    @SerialName("reply_to_id") val replyToId: Int? = null,
    val media: MediaOut? = null,
    val kind: String? = null
)
