/*
 * Sends the server a rejection for an incoming voice invite, identified by its call id.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.VoiceInviteCall

internal suspend fun AppViewModel.rejectVoiceInvite(t: String, call: VoiceInviteCall) {
    // 直接拒绝来电邀请，失败时忽略
    runCatching { P8SuperApi.rejectVoiceCall(t, call.callId) }
}
