/*
 * Immutable voice-call screen snapshot; defaults describe an idle state with empty call id, room
 * zero and no error.
 */
package com.calvelia.p8super.ui

data class VoiceUiState(
    val state: VoiceState = VoiceState.IDLE,
    val callId: String = "",
    val roomId: Int = 0,
    val peerName: String = "",
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val durationSec: Int = 0,
    val error: String? = null,
    val busy: Boolean = false,
)
