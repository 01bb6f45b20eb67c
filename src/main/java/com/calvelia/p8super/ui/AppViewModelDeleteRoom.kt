/*
 * Deletes a room on the server, removes it locally, then reloads channels and posts a notice;
 * failures go to handleAuthLost or a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.deleteRoom(t: String, roomId: Int) {
    when (val result = P8SuperApi.deleteRoom(t, roomId)) {
        is ApiResult.Ok -> {
            removeRoomLocally(roomId)
            loadChannels()
            postNotice("已删除")
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice(result.message)
    }
}
