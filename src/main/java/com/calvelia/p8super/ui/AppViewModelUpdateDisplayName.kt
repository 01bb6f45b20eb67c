/*
 * Sends the new display name; on success the returned account replaces _account and its display
 * name is copied into the CredStore session, and onDone gets true or false plus any error message.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi

/** 改显示名：成功后同步 account/CredStore 的会话快照。 */
internal suspend fun AppViewModel.updateDisplayName(
    token: String,
    trimmed: String,
    onDone: (Boolean, String?) -> Unit,
) {
    when (val r = P8SuperApi.updateMe(token, trimmed)) {
        is ApiResult.Ok -> {
            _account.value = r.value.account
            // No session is created when none exists.
            CredStore.session?.let { s ->
                CredStore.session = s.copy(displayName = r.value.account.displayName)
            }
            onDone(true, null)
        }
        is ApiResult.Unauthorized -> {
            handleAuthLost(r.message)
            onDone(false, r.message)
        }
        is ApiResult.Err -> onDone(false, r.message)
    }
}
