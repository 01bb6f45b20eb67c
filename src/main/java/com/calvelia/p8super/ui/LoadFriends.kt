/*
 * Refreshes the friend list on the model, clearing the friends error on success or setting it on
 * failure.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun loadFriends(model: AppViewModel, token: String) {
    when (val r = P8SuperApi.listFriends(token)) {
        is ApiResult.Ok -> {
            // Skips the write when the fetched list equals the current one.
            if (model._friends.value != r.value.friends) {
                model._friends.value = r.value.friends
            }
            model._friendsError.value = null
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model._friendsError.value = r.message
    }
}
