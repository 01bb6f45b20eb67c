package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Application state the apply sheet shows: my applications + the pending count. */
suspend fun AppViewModel.loadGroupApplications(t: String) {
    // An error keeps the previous list and pending count; only the error text changes.
    when (val r = P8SuperApi.myGroupApplications(t)) {
        is ApiResult.Ok -> { _groupApps.value = r.value.applications; _groupApplyPending.value = r.value.pending }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _groupApplyErr.value = r.message
    }
}
