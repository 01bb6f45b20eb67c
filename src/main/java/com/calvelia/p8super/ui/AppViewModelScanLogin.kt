/*
 * Logs in with a scanned token, stores the returned session in CredStore, and moves the view model
 * into the logged-in state. The order runs: persist session, set account and scan state,
 * resetAllState, set loggedIn, then load profile, channels, rooms, friends and AI roles.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.Session

internal suspend fun AppViewModel.scanLogin(token: String, deviceId: String, deviceName: String) {
    // Unlike the other actions, both failure branches only set ScanState.Error and never call
    // handleAuthLost.
    when (val r = P8SuperApi.login(token, deviceId, deviceName)) {
        is ApiResult.Ok -> {
            val login = r.value
            CredStore.session = Session(
                token = login.token,
                uid = login.account.uid,
                email = login.account.email,
                displayName = login.account.displayName,
                aiRoleQuota = login.account.aiRoleQuota,
                expiresAt = login.expiresAt
            )
            _account.value = login.account
            _scanState.value = ScanState.Done
            resetAllState()
            _loggedIn.value = true
            // These loads run only after resetAllState and after loggedIn is set.
            refreshMe(); loadChannels(); loadRooms(); loadFriends(); loadMyAiRoles()
        }
        is ApiResult.Err -> _scanState.value = ScanState.Error(r.message)
        is ApiResult.Unauthorized -> _scanState.value = ScanState.Error(r.message)
    }
}
