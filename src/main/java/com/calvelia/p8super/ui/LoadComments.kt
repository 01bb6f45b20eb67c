package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun loadComments(
    model: AppViewModel,
    token: String,
    messageId: Int,
) {
    // A null cursor requests the first page, and its comments replace any already held.
    when (val r = P8SuperApi.postComments(token, messageId, null)) {
        is ApiResult.Ok -> {
            model._postComments.value = r.value.comments
            // Cursor for the next page: the server's nextCursor when
            // present, else the id of the last loaded comment.
            model.commentsNextCursor =
                r.value.nextCursor
                    ?: r.value.comments.lastOrNull()?.id
            model._commentsHasMore.value = r.value.hasMore
            // Reconcile the comment badge against the server's count.
            val total =
                if (r.value.commentCount > 0) {
                    r.value.commentCount
                } else {
                    r.value.total
                }
            // A zero count never overwrites the badge.
            if (total > 0) {
                model.updatePostCommentCount(
                    messageId,
                    total,
                    add = false,
                )
            }
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model._postCommentError.value = r.message
    }
    // Loading is cleared on every outcome.
    model._commentsLoading.value = false
}
