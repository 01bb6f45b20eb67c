/*
 * Appends an older page of a channel's posts, keyed by messageId to skip duplicates, then updates
 * the cursor and has-more flag before clearing the loading flag.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** Fetch the next (older) page of a channel's posts and append it. */
suspend fun AppViewModel.loadMorePosts(token: String, roomId: Int, before: Int) {
    when (val pr = P8SuperApi.channelPosts(token, roomId, before)) {
        is ApiResult.Ok -> {
            val have = _posts.value.mapTo(HashSet()) { it.messageId }
            _posts.update { it + pr.value.posts.filter { p -> p.messageId !in have } }
            // With no server cursor, the last post's messageId is the next 'before'; empty pages
            // yield null.
            postsNextCursor = pr.value.nextCursor ?: pr.value.posts.lastOrNull()?.messageId
            _postsHasMore.value = pr.value.hasMore
        }
        is ApiResult.Unauthorized -> handleAuthLost(pr.message)
        is ApiResult.Err -> _communityError.value = pr.message
    }
    _postsLoading.value = false
}
