/*
 * Logs out by notifying the server when a session exists, then clears the stored session and
 * resets all view-model state.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.Session

internal suspend fun AppViewModel.runLogout(sess: Session?, model: AppViewModel) {
    if (sess != null) {
        P8SuperApi.logout(sess.token)
    }
    // Local cleanup runs even when sess is null.
    CredStore.session = null
    model.resetAllState()
}
