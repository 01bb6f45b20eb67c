/*
 * Requests a plain invite and stores either the invite or the error message.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 创建邀请。 */
suspend fun AppViewModel.createInvite(token: String) {
    when (val r = P8SuperApi.createInvite(token)) {
        is ApiResult.Ok -> _invite.value = r.value
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> { _inviteError.value = r.message }
    }
    // This runs after whichever ApiResult comes back, including Unauthorized, so the loading flag
    // is cleared in all three cases.
    _inviteLoading.value = false
}
