/*
 * On a WebSocket drop, attempts a hangup, notifies the user, then ends the call locally.
 */
package com.calvelia.p8super.ui

import android.util.Log

suspend fun AppViewModel.socketHangup() {
    Log.i(VOICE_TAG, "WS 断开，结束语音通话")
    bestEffortHangup()
    postNotice("网络断开，语音通话已结束")
    endVoiceLocally()
}
