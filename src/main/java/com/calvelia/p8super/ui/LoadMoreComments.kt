/*
 * Appends an older page of a post's comments, skipping ids already listed, and advances the
 * cursor; the loading flag is cleared after each outcome.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** Fetch the next (older) page of a post's comments and append it. */
suspend fun AppViewModel.loadMoreComments(token: String, messageId: Int, before: Int) {
    when (val r = P8SuperApi.postComments(token, messageId, before)) {
        is ApiResult.Ok -> {
            val have = _postComments.value.mapTo(HashSet()) { it.id }
            val older = r.value.comments.filter { it.id !in have }
            _postComments.update { it + older }
            // Without a server cursor, the last comment's id becomes the next 'before'; an empty
            // page leaves it null.
            commentsNextCursor = r.value.nextCursor ?: r.value.comments.lastOrNull()?.id
            _commentsHasMore.value = r.value.hasMore
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _postCommentError.value = r.message
    }
    _commentsLoading.value = false
}
