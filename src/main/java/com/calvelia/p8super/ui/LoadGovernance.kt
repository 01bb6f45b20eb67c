/*
 * Loads the user's governance ledger and then the appeals list into the model in sequence, and
 * clears the governance loading flag afterwards.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun loadGovernance(model: AppViewModel, token: String) {
        when (val r = P8SuperApi.governanceMine(token)) {
            is ApiResult.Ok -> {
                model._ledger.value = r.value.items
                model._governanceError.value = null
            }
            is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
            is ApiResult.Err -> model._governanceError.value = r.message
        }
        // Runs whatever the ledger fetch returned, and appeal failures other than auth loss leave
        // existing state unchanged.
        when (val a = P8SuperApi.governanceAppeals(token)) {
            is ApiResult.Ok -> model._appeals.value = a.value.appeals
            is ApiResult.Unauthorized -> model.handleAuthLost(a.message)
            is ApiResult.Err -> { /* appeals errors are ignored */ }
        }
        model._governanceLoading.value = false
}
