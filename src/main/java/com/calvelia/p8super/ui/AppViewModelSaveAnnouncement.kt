/*
 * Saves a room announcement through the API and, on success, rebuilds the current chat room from
 * the server reply, falling back to the passed room for anything the reply leaves out.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

internal suspend fun AppViewModel.saveAnnouncement(t: String, room: RoomOut, clean: String) {
    when (val r = P8SuperApi.setRoomAnnouncement(t, room.id, clean)) {
        is ApiResult.Ok -> {
            val meta = r.value
            // Blank text is stored as a null announcement. The timestamp comes from the reply's
            // own field, then the returned room's, then the old room's.
            _chatRoom.value = (meta.room ?: room).copy(
                announcement = clean.takeIf { it.isNotBlank() },
                announcementUpdatedAt = meta.announcementUpdatedAt ?: meta.room?.announcementUpdatedAt
                ?: room.announcementUpdatedAt
            )
            // The toast depends on the same blank check, so saving blank text reads as clearing.
            postToast(if (clean.isBlank()) "群公告已清空" else "群公告已更新")
        }
        is ApiResult.Err -> postNotice("保存公告失败：${r.message}")
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
    }
}
