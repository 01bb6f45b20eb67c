/*
 * Leaves a chat room on the server. The room is removed locally only after an Ok result, so a
 * failed call keeps it listed.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 退出会话：走 leaveRoom 接口，成功后在本地移除该房间。 */
internal suspend fun AppViewModel.leaveRoom(token: String, roomId: Int) {
    when (val result = P8SuperApi.leaveRoom(token, roomId)) {
        is ApiResult.Ok -> { removeRoomLocally(roomId); postNotice("已退出会话") }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice(result.message)
    }
}
