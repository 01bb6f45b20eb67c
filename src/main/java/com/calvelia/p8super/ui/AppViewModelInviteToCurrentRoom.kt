/*
 * Sends an invite batch for the open room, then updates local state and builds a summary notice.
 * The onDone callback runs exactly once on every branch, and gets true only on success.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

/** 邀请成员进当前房间：成功后套用响应里更新后的成员列表，再刷新成员和会话列表，并提示提交了
 * 几个邀请、跳过了几位（附第一位被跳过的理由）。失败时写入 chatError 并提示。
 * onDone 回调告知对话框邀请是否成功。 */
internal suspend fun AppViewModel.inviteToCurrentRoom(
    token: String,
    room: RoomOut,
    accountIds: List<Int>,
    onDone: (Boolean) -> Unit,
) {
    when (val inviteResult = P8SuperApi.inviteToRoom(token, room.id, accountIds)) {
        is ApiResult.Ok -> {
            val invited = inviteResult.value
            // The member list from the response is applied first, and loadMembers and loadRooms
            // then refresh the members and the room list.
            _members.value = invited.members
            loadMembers(room.id)
            loadRooms()
            val invitedCount = invited.invited.size
            val skippedCount = invited.skipped.size
            val base = if (invitedCount > 0) "已提交 ${invitedCount} 个邀请，群管家审核后会通知对方" else "没有提交成功的邀请"
            val skippedNote = if (skippedCount > 0) {
                // Only the first skipped entry's reason is shown. For example, 3 skipped entries
                // whose first reason is blank give "（3 位未邀请：不可邀请）".
                val reason = invited.skipped.first().reason
                "（${skippedCount} 位未邀请：${reason.ifBlank { "不可邀请" }}）"
            } else ""
            postNotice(base + skippedNote)
            onDone(true)
        }
        is ApiResult.Unauthorized -> { handleAuthLost(inviteResult.message); onDone(false) }
        is ApiResult.Err -> { _chatError.value = inviteResult.message; postNotice(inviteResult.message); onDone(false) }
    }
}
