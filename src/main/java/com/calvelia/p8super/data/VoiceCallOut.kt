/*
 * Holds a voice call result as JSON, with call_id, room_id and peer_pub mapped to camelCase
 * properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing, ok decodes as false and peerPub and peer as null.
 */
@Serializable
data class VoiceCallOut(
    val ok: Boolean = false,
    @SerialName("call_id") val callId: String = "",
    @SerialName("room_id") val roomId: Int = 0,
    val peer: VoicePeerOut? = null,
    @SerialName("peer_pub") val peerPub: String? = null,
)
