/*
 * Forwards one message by id to another space, shows a toast on success and, when the target room
 * is the one open now, merges the returned message into the visible list. An error result becomes
 * a notice, and an unauthorized result goes to the auth-loss flow.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** 把消息转发到目标群/频道；转到频道时会生成待审核文章。
 *  转发成功、且当前打开的正是目标房间时，把服务端返回的转发消息直接追加进消息列表。 */
internal suspend fun AppViewModel.forwardMessageById(
    token: String,
    message: MessageOut,
    targetSpaceId: Int,
    targetIsChannel: Boolean,
) {
    when (val result = P8SuperApi.forwardMessage(token, message.id, targetSpaceId)) {
        is ApiResult.Ok -> {
            postToast(if (targetIsChannel) "已转发到频道，将生成待审核文章" else "已转发")
            val forwarded = result.value.message
            // A null forwarded message leaves the list untouched, but the success toast has
            // already been shown.
            if (forwarded != null) {
                val open = _chatRoom.value
                if (open != null && open.id == targetSpaceId) {
                    // 当前就在看目标房间：乐观追加，列表里已有同 id 的消息时不重复追加。
                    _messages.update { list ->
                        if (list.any { it.id == forwarded.id }) list else list + forwarded
                    }
                }
            }
        }
        is ApiResult.Err -> postNotice("转发失败：${result.message}")
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
    }
}
