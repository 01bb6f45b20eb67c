/*
 * Answers an incoming voice call by sending the local public key to the server. It then builds the
 * voice cipher from the peer key it gets back, moves the voice state to CONNECTED and starts
 * audio. Every failure path resets voiceBusy, then either reports through voiceError or hands off
 * to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.VoiceCrypto
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runAcceptVoiceCall(
    t: String,
    callId: String,
    keys: VoiceCrypto.LocalKey,
) {
    when (val r = P8SuperApi.acceptVoiceCall(t, callId, keys.publicB64)) {
        is ApiResult.Ok -> {
            // A missing peer key becomes an empty string, so null and blank are caught by the same
            // check below.
            val peerPub = r.value.peerPub.orEmpty()
            // A blank peer key or a failed cipher build stops before CONNECTED, and only the
            // blank-key case posts an error here.
            if (peerPub.isBlank() || !buildVoiceCipher(peerPub)) {
                if (peerPub.isBlank()) voiceError("接听失败：未收到对方公钥")
                voiceBusy = false
                return
            }
            // voiceBusy is reset on every outcome.
            voiceBusy = false
            // peerName keeps its earlier value when the response carries no peer.
            _voice.update {
                it.copy(
                    state = VoiceState.CONNECTED,
                    peerName = r.value.peer?.name ?: it.peerName,
                )
            }
            // Audio starts only after the state is CONNECTED.
            startVoiceAudio()
        }

        is ApiResult.Unauthorized -> {
            voiceBusy = false
            handleAuthLost(r.message)
        }

        is ApiResult.Err -> {
            voiceBusy = false
            voiceError(r.message)
        }
    }
}
