/*
 * Forwards text to another room as a new message labeled with its sender, appends the result to
 * the open chat when that room is shown, and reloads the rooms.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.forwardMessage(senderName: String, text: String, t: String, targetRoomId: Int) {
    val origin = senderName.ifBlank { "成员" }
    val body = "📨 转发自 $origin\n$text"
    when (val result = P8SuperApi.sendMessage(t, targetRoomId, body)) {
        is ApiResult.Ok -> {
            postNotice("已转发")
            if (_chatRoom.value?.id == targetRoomId) {
                val newMsg = result.value
                // Appends only if its id is not already listed.
                _messages.update { list -> if (list.any { it.id == newMsg.id }) list else list + newMsg }
            }
            loadRooms()
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice("转发失败：${result.message}")
    }
}
