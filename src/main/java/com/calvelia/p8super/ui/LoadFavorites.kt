/*
 * Loads the favorite posts into the model, sending auth loss to the model's handler and other
 * failures to the favorites error.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** The signed-in user's favorites. */
internal suspend fun loadFavorites(model: AppViewModel, token: String) {
    when (val r = P8SuperApi.favoritePosts(token)) {
        is ApiResult.Ok -> model._favoritePosts.value = r.value.allPosts
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model._favoritesError.value = r.message
    }
    // Cleared after every outcome.
    model._favoritesLoading.value = false
}
