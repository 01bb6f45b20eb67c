/*
 * Sends a channel invite by first opening a DM with the friend, then posting a text with the
 * channel name, target and code into it. A failure at either step ends with a notice or auth
 * handling.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

suspend fun AppViewModel.sendChannelInviteToFriend(
    t: String,
    friendAccountId: Int,
    channelName: String,
    target: String,
    code: String,
) {
    val dm = when (val open = P8SuperApi.openDm(t, friendAccountId)) {
        is ApiResult.Ok -> open.value
        is ApiResult.Unauthorized -> { handleAuthLost(open.message); return }
        is ApiResult.Err -> { postNotice(open.message); return }
    }
    // A blank channel name falls back to a fixed default label.
    val name = channelName.ifBlank { "邀请频道" }
    val body = "邀请你加入频道「$name」：$target（邀请码：$code）"
    when (val s = P8SuperApi.sendMessage(t, dm.id, body)) {
        is ApiResult.Ok -> postNotice("邀请码已发给好友")
        is ApiResult.Unauthorized -> handleAuthLost(s.message)
        is ApiResult.Err -> postNotice(s.message)
    }
}
