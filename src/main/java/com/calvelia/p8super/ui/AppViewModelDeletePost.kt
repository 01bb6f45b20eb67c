/*
 * Deletes a post on the server, then closes the open post and reloads its room's posts; failures
 * go to handleAuthLost or a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.deletePost(t: String, messageId: Int) {
    when (val result = P8SuperApi.deletePost(t, messageId)) {
        is ApiResult.Ok -> {
            postNotice("已删除")
            // The room id is read before the post is cleared; it is 0 when no post is open, which
            // skips the reload.
            val roomId = _currentPost.value?.roomId ?: 0
            _currentPost.value = null
            if (roomId > 0) loadPosts(roomId)
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice(result.message)
    }
}
