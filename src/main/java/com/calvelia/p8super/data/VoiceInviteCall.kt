/*
 * Serializable voice call invite: snake_case keys map to fields, and every field has a default, so
 * sparse JSON still decodes.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceInviteCall(
    @SerialName("call_id") val callId: String = "",
    @SerialName("room_id") val roomId: Int = 0,
    val from: VoicePeerOut? = null,
    val pub: String = "",
)
