package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.togglePostFavorite(token: String, messageId: Int) {
    // Only the isFavorite argument is set; failures show a notice and leave post state unchanged.
    when (val result = P8SuperApi.favoritePost(token, messageId)) {
        is ApiResult.Ok -> applyPostAction(messageId, isFavorite = true, out = result.value)
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice("收藏失败：${result.message}")
    }
}
