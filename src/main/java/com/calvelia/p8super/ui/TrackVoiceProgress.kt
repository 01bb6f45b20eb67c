/*
 * Runs as a polling loop that mirrors the player's position, in whole seconds, into
 * voiceProgressSec for as long as voicePlayingId holds an id.
 */
package com.calvelia.p8super.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Updates the playback progress every 200 ms while a voice message is selected.
internal suspend fun trackVoiceProgress(
    voicePlayingId: MutableState<Int?>,
    voicePlayer: MutableState<MediaPlayer?>,
    voiceProgressSec: MutableState<Int>,
): Unit {
    // Stops only once the playing id is cleared. A missing or paused player just waits another 200
    // ms.
    while (voicePlayingId.value != null) {
        // The player is re-read on each pass, so a player that is swapped in or cleared is seen
        // within 200 ms.
        val mp = voicePlayer.value
        if (mp != null) {
            if (mp.isPlaying()) {
                // Integer division rounds down, so 2999 ms shows as 2.
                voiceProgressSec.value = mp.getCurrentPosition() / 1000
            }
        }
        // The delay is the loop's only suspension point, so cancelling the coroutine ends the loop
        // here.
        delay(200L)
    }
}
