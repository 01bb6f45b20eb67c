package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.togglePostLike(token: String, messageId: Int) {
    // Only the isLike argument is set; failures show a notice and leave post state unchanged.
    when (val result = P8SuperApi.likePost(token, messageId)) {
        is ApiResult.Ok -> applyPostAction(messageId, isLike = true, out = result.value)
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice("点赞失败：${result.message}")
    }
}
