package com.calvelia.p8super.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Updates the playback progress every 200 ms while a voice message is selected.
internal suspend fun trackVoiceProgress(
    `$voicePlayingId$delegate`: MutableState<Int?>,
    `$voicePlayer$delegate`: MutableState<MediaPlayer?>,
    `$voiceProgressSec$delegate`: MutableState<Int>,
): Unit {
    // Stops only once the playing id is cleared. A missing or paused player just waits another 200
    // ms.
    while (`$voicePlayingId$delegate`.value != null) {
        val mp = `$voicePlayer$delegate`.value
        if (mp != null) {
            if (mp.isPlaying()) {
                // Integer division rounds down, so 2999 ms shows as 2.
                `$voiceProgressSec$delegate`.value = mp.getCurrentPosition() / 1000
            }
        }
        delay(200L)
    }
}
