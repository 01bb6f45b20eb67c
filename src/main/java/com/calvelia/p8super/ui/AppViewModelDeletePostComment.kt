/*
 * Deletes a comment on the server, then updates the loaded comments in place rather than
 * reloading, adjusts the post's comment count and shows a toast; failures go to handleAuthLost or
 * a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deletePostComment(t: String, messageId: Int, commentId: Int) {
    when (val result = P8SuperApi.deletePostComment(t, messageId, commentId)) {
        is ApiResult.Ok -> {
            // Keep the comment in the list as a blanked, deleted placeholder
            _postComments.update { old -> old.map { comment -> if (comment.id == commentId) comment.copy(body = "", deleted = true) else comment } }
            // The count for messageId changes only after the server confirms the deletion.
            updatePostCommentCount(messageId, 0, false, true)
            postToast("评论已删除")
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice("删除失败：${result.message}")
    }
}
