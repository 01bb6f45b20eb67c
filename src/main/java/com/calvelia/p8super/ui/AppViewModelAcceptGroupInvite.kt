/*
 * Accepts a group invitation through P8SuperApi and updates view-model state by outcome. Success
 * posts a notice, reloads rooms, clears the incoming invite and reloads invitations; Unauthorized
 * goes to handleAuthLost; any other error posts the server message.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.runAcceptGroupInvite(t: String, inv: GroupInvitationOut) {
    when (val r = P8SuperApi.acceptGroupInvitation(t, inv.id)) {
        is ApiResult.Ok -> {
            // A blank group name from the server falls back to the name carried on the invitation.
            val name = r.value.groupName.ifBlank { inv.groupName }
            postNotice("已加入「$name」")
            loadRooms()
            // Unauthorized is the only outcome that leaves the incoming invite in place.
            clearIncomingInvite(inv.id)
            loadGroupInvitations()
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {
            postNotice(r.message)
            // On failure the invite is still cleared, but the invitation list is not reloaded.
            clearIncomingInvite(inv.id)
        }
    }
}
