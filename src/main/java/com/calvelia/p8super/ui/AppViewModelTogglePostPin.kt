package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 置顶 / 取消置顶；成功后刷新所在频道的帖子列表。 */
internal suspend fun AppViewModel.togglePostPin(token: String, messageId: Int) {
    // applyPostAction always gets isPinned = true; the server response says whether the post ended up
    // pinned or unpinned.
    when (val result = P8SuperApi.pinPost(token, messageId)) {
        is ApiResult.Ok -> {
            applyPostAction(messageId, isPinned = true, out = result.value)
            // A null pinned field shows the unpin toast; only an explicit true counts as pinned.
            postToast(if (result.value.pinned == true) "已置顶" else "已取消置顶")
            // Prefers the open post's room; with neither a post nor a channel open, nothing
            // reloads.
            val rid = _currentPost.value?.roomId ?: _openChannel.value?.roomId
            if (rid != null) loadPosts(rid)
        }
        is ApiResult.Unauthorized -> {
            handleAuthLost(result.message)
        }
        is ApiResult.Err -> {
            postNotice("置顶失败：" + result.message)
        }
    }
}
