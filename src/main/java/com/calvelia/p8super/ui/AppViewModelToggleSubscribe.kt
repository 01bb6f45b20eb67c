/*
 * Toggles a channel subscription via the API; on success the resulting state is written to the
 * subscribed-id set, the channel list and the open channel so all three agree, then a toast is
 * shown.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** 频道订阅 / 取消订阅；成功后同步订阅集合 + 频道列表 + 已打开频道。 */
internal suspend fun AppViewModel.toggleSubscribe(token: String, roomId: Int, before: Boolean) {
    when (val result = P8SuperApi.subscribeChannel(token, roomId)) {
        is ApiResult.Ok -> {
            // If the server omits subscribed, before is negated, so before = true yields false.
            val nowSubbed = result.value.subscribed ?: !before
            _subscribedChannelIds.update { s -> if (nowSubbed) s + roomId else s - roomId }
            _channels.update { list ->
                list.map { if (it.roomId == roomId) it.copy(subscribed = nowSubbed) else it }
            }
            _openChannel.update { ch -> if (ch != null && ch.roomId == roomId) ch.copy(subscribed = nowSubbed) else ch }
            postToast(if (nowSubbed) "已订阅频道" else "已取消订阅")
        }
        is ApiResult.Unauthorized -> {
            handleAuthLost(result.message)
        }
        is ApiResult.Err -> {
            postNotice("订阅操作失败：" + result.message)
        }
    }
}
