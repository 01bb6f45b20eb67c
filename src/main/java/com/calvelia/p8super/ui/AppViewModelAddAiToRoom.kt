/*
 * Adds an AI role to a room. On success it takes the server's member list and reloads that room's
 * messages; on error it sets _chatError; Unauthorized goes to handleAuthLost. onDone learns the
 * outcome in every branch.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

internal suspend fun AppViewModel.runAddAiToRoom(
    t: String,
    room: RoomOut,
    aiRoleId: Int,
    onDone: (Boolean) -> Unit,
) {
    when (val r = P8SuperApi.addAiToRoom(t, room.id, aiRoleId)) {
        is ApiResult.Ok -> {
            // The member list is replaced with the one the server returns.
            _members.value = r.value.members
            loadMessages(room.id)
            // onDone is called exactly once per outcome, with true only on success.
            onDone(true)
        }

        is ApiResult.Unauthorized -> {
            handleAuthLost(r.message)
            onDone(false)
        }

        is ApiResult.Err -> {
            _chatError.value = r.message
            onDone(false)
        }
    }
}
