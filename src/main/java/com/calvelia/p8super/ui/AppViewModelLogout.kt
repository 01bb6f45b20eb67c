package com.calvelia.p8super.ui

import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.Session

internal suspend fun AppViewModel.appViewModelLogout(sess: Session?, model: AppViewModel) {
    val s = sess
    // Local session and state are cleared even when there was no session to log out.
    if (s != null) {
        P8SuperApi.logout(s.token)
    }
    CredStore.session = null
    model.resetAllState()
}
