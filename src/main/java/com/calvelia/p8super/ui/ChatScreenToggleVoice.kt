/*
 * Click handler that binds one message to toggleVoiceMessage together with the shared playback
 * state: the playing message id, the player and the progress in seconds.
 */
package com.calvelia.p8super.ui

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import com.calvelia.p8super.data.MessageOut

internal class ChatScreenToggleVoice(
    private val m: MessageOut,
    private val voicePlayingId: MutableState<Int?>,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val voiceProgressSec: MutableState<Int>,
    private val ctx: Context,
) : (() -> Unit) {
    override fun invoke() {
        // The states are passed as MutableState objects rather than their values, so any changes
        // toggleVoiceMessage makes are seen by everything holding the same state objects.
        toggleVoiceMessage(
            voicePlayingId,
            voicePlayer,
            voiceProgressSec,
            ctx,
            m,
        )
    }
}
