/*
 * Sends the caller-generated public key to the gateway to start a call. Every result branch clears
 * voiceBusy, and only success sets the outgoing voice state, starts the timeout and runs
 * consumePendingVoiceAccept.
 */
package com.calvelia.p8super.ui

import android.util.Log

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.VoiceCrypto

/** 向网关发起语音通话（keys 由调用方生成）。 */
internal suspend fun AppViewModel.startVoiceCall(t: String, roomId: Int, keys: VoiceCrypto.LocalKey) {
    when (val r = P8SuperApi.startVoiceCall(t, roomId, keys.publicB64)) {
        is ApiResult.Ok -> {
            voiceBusy = false
            Log.i(VOICE_TAG, "发起通话成功 callId=${r.value.callId} room=${r.value.roomId} " +
                "peer=${r.value.peer?.name}")
            // peerName falls back to "对方" when the response has no peer.
            _voice.value = VoiceUiState(
                state = VoiceState.OUTGOING,
                callId = r.value.callId,
                roomId = r.value.roomId,
                peerName = r.value.peer?.name ?: "对方"
            )
            // The timeout is armed only after the outgoing state has been set.
            startVoiceTimeout()
            consumePendingVoiceAccept()
        }
        is ApiResult.Unauthorized -> {
            voiceBusy = false
            // Auth loss goes to handleAuthLost, not voiceError.
            handleAuthLost(r.message)
        }
        is ApiResult.Err -> { voiceBusy = false; voiceError(r.message) }
    }
}
