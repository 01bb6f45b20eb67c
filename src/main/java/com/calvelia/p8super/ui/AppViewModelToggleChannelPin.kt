/*
 * Flips a channel's pin state, toasts the result, then reloads channels; failures go to the
 * community error state.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.toggleChannelPin(token: String, channel: ChannelOut) {
    when (val result = P8SuperApi.pinChannel(token, channel.roomId, !channel.pinned)) {
        is ApiResult.Ok -> {
            // The toast reads pinned from the response, so it shows the state the server reports.
            postToast(if (result.value.pinned) "已置顶频道" else "已取消置顶")
            loadChannels()
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> _communityError.value = "置顶失败：${result.message}"
    }
}
