/*
 * Saves an edited post via P8SuperApi.updatePost and turns each ApiResult case into UI feedback.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/**
 * 编辑提交：保存成功后乐观更新帖子文本、重拉所在房间的帖子，并回调结果。
 */
internal suspend fun AppViewModel.updatePostStep(
    t: String,
    messageId: Int,
    text: String,
    onDone: (Boolean) -> Unit
) {
    // On Ok the cached post gets the new body, and its room reloads only when roomId is above
    // zero; on Unauthorized, onDone is not called.
    when (val r = P8SuperApi.updatePost(t, messageId, text)) {
        // 已保存并重新提交审核
        is ApiResult.Ok -> { postNotice("已保存，正在重新审核"); _currentPost.value = _currentPost.value?.copy(body = text); _currentPost.value?.roomId.let { if ((it ?: 0) > 0) loadPosts(it!!) }; onDone(true) }
        is ApiResult.Err -> { postNotice(r.message); onDone(false) }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
    }
}
