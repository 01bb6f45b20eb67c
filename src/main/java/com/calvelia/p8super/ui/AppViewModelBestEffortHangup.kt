/*
 * Hangs up a voice call and logs any thrown failure under VOICE_TAG instead of propagating it.
 */
package com.calvelia.p8super.ui

import android.util.Log
import com.calvelia.p8super.data.P8SuperApi

// 尽力挂断语音通话：错误只记日志。
suspend fun runBestEffortHangup(t: String, callId: String) {
  try { P8SuperApi.hangupVoiceCall(t, callId) }
  catch (e: Throwable) { Log.w(VOICE_TAG, "bestEffortHangup 失败：" + e.message) }
}
