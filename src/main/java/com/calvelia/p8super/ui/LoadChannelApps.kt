/*
 * Fetches the user's channel applications and stores them on the model, sending auth loss and
 * other errors to separate model state.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** This user's channel applications. */
internal suspend fun loadChannelApps(model: AppViewModel, token: String) {
    when (val r = P8SuperApi.myChannelApplications(token)) {
        is ApiResult.Ok -> model._channelApps.value = r.value.applications
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model._applyErr.value = r.message
    }
}
