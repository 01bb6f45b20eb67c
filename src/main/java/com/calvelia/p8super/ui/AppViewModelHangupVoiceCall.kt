/*
 * Sends one hangup request, with no retry and no view-model state changed.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.P8SuperApi

/** 挂断通话。结果和异常都静默忽略，不向用户报错。 */
internal suspend fun AppViewModel.hangupVoiceCall(token: String, callId: String) {
    runCatching { P8SuperApi.hangupVoiceCall(token, callId) }
}
