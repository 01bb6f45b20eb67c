/*
 * Posts a comment on a post and merges the reply into the local comment list and count.
 * _commentSending is cleared after every outcome, Unauthorized included.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runAddPostComment(t: String, messageId: Int, text: String) {
    when (val r = P8SuperApi.addPostComment(t, messageId, text)) {
        is ApiResult.Ok -> {
            // The returned comment is appended only when no entry has its id yet, so the same id
            // arriving twice leaves one entry; a null comment changes nothing.
            r.value.comment?.let { c ->
                _postComments.update { list -> if (list.any { it.id == c.id }) list else list + c }
            }
            val n = r.value.commentCount
            // If the server omits the count, 1 is passed with the flag true, otherwise the
            // server's count with false.
            updatePostCommentCount(messageId, n ?: 1, n == null)
        }

        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {
            _postCommentError.value = "发送失败：${r.message}"
        }
    }
    _commentSending.value = false
}
