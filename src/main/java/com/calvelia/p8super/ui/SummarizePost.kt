/*
 * Fetches an AI summary of a post into postGuide, or a friendly error into postGuideError.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 帖子 AI 总结：结果进 postGuide 展示，失败时写入 postGuideError。 */
internal suspend fun AppViewModel.summarizePost(t: String, messageId: Int) {
    when (val r = P8SuperApi.aiSummaryPost(t, messageId)) {
        is ApiResult.Ok -> _postGuide.value = r.value
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _postGuideError.value = friendlyAiError(r.message)
    }
    // Cleared after every branch, including Unauthorized, which sets neither a result nor an
    // error.
    _postGuideLoading.value = false
}
