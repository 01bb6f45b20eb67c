/*
 * Blocks or unblocks an account, then reloads the friend list and posts a notice on success; an
 * expired login goes to auth-lost handling, and other failures become a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/**
 * 拉黑 / 解除拉黑——成功后刷新好友列表，失败 / 过期登出都会给出反馈。
 */
internal suspend fun AppViewModel.setFriendBlocked(t: String, accountId: Int, blocked: Boolean) {
    when (val res = P8SuperApi.blockFriend(token = t, accountId = accountId, blocked = blocked)) {
        is ApiResult.Ok -> {
            loadFriends()
            postNotice(if (blocked) "已拉黑" else "已解除拉黑")
        }
        is ApiResult.Unauthorized -> handleAuthLost(res.message)
        is ApiResult.Err -> postNotice(res.message)
    }
}
