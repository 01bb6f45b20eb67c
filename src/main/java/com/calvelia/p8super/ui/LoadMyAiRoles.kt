package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Load the signed-in user's AI roles and today's AI quota. */
suspend fun AppViewModel.loadMyAiRoles(token: String) {
    when (val ar = P8SuperApi.aiRoles(token)) {
        is ApiResult.Ok -> {
            // Roles are replaced wholesale, not merged.
            _myAiRoles.value = ar.value.roles
            // A zero or negative quota keeps the previously known value.
            if (ar.value.quota > 0) _aiQuota.value = ar.value.quota
        }
        is ApiResult.Unauthorized -> handleAuthLost(ar.message)
        is ApiResult.Err -> { /* keep any previously loaded roles */ }
    }
}
