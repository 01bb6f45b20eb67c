/*
 * Fetches the channel list into the model, and on success records the channel ids and reloads
 * subscriptions.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun loadChannels(model: AppViewModel, token: String) {
    when (val r = P8SuperApi.channels(token)) {
        is ApiResult.Ok -> {
            model.channelsLoadedOnce = true
            // Skips the write when the fetched list equals the current one.
            if (model._channels.value != r.value.channels) model._channels.value = r.value.channels
            model.rememberChannelIds(r.value.channels.map { it.roomId })
            model._communityError.value = null
            model.loadSubscriptions()
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model._communityError.value = r.message
    }
    // Runs after every outcome, so the loading flag clears on success, auth loss and error alike.
    model._communityLoading.value = false
}
