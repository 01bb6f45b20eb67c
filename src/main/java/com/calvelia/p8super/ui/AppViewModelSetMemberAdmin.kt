/*
 * Sets a room member's role to "admin" or "member" through the API, then refreshes members and
 * reports success, lost authorization or failure.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

suspend fun AppViewModel.setMemberAdmin(t: String, room: RoomOut, accountId: Int, admin: Boolean) {
    val role = if (admin) "admin" else "member"
    when (val r = P8SuperApi.setMemberRole(t, room.id, accountId, role)) {
        is ApiResult.Ok -> {
            val members = r.value.members
            // Uses the member list returned by the call; if it is null, calls loadMembers for the
            // room instead.
            if (members != null) _members.value = members else loadMembers(room.id)
            postToast(if (admin) "已设为管理员" else "已取消管理员")
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> postNotice("操作失败：${r.message}")
    }
}
