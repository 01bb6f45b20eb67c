/*
 * Uses the same leaveRoom call as leaving a chat, but on success it updates channel state instead
 * of removing a room locally.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 退出频道：走 leaveRoom 接口，成功后关掉当前频道，重置频道已加载标记并重新加载频道列表。 */
internal suspend fun AppViewModel.leaveChannel(token: String, roomId: Int) {
    when (val result = P8SuperApi.leaveRoom(token, roomId)) {
        is ApiResult.Ok -> {
            closeChannel()
            // The flag is cleared before the reload so that the channel list counts as not loaded
            // yet.
            channelsLoadedOnce = false
            loadChannels()
            postNotice("已退出频道")
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice(result.message)
    }
}
