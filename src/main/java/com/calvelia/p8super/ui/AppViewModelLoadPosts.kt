/*
 * Fetches the first page of channel posts, updating posts, cursor, more-flag and the shared
 * community error; the loading flag clears on every outcome.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.loadPosts(t: String, roomId: Int) {
    when (val r = P8SuperApi.channelPosts(t, roomId, null)) {
        is ApiResult.Ok -> {
            if (_posts.value != r.value.posts) _posts.value = r.value.posts
            // Falls back to the last post's messageId when no cursor is sent.
            postsNextCursor = r.value.nextCursor ?: r.value.posts.lastOrNull()?.messageId
            _postsHasMore.value = r.value.hasMore
            _communityError.value = null
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _communityError.value = r.message
    }
    _postsLoading.value = false
}
