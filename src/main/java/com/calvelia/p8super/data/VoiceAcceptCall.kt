/*
 * Holds an accepted voice call that kotlinx.serialization reads from or writes to JSON.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing from the JSON, its field decodes to an empty string, zero or null.
 */
@Serializable
data class VoiceAcceptCall(
    @SerialName("call_id") val callId: String = "",
    @SerialName("room_id") val roomId: Int = 0,
    val pub: String = "",
    val peer: VoicePeerOut? = null,
)
