/*
 * Asks the server for a room invite scoped to an audience and a use limit, then handles each
 * ApiResult case.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CreateInviteReq
import com.calvelia.p8super.data.P8SuperApi

/** 频道创建带场景的邀请，成功后打开邀请设置。 */
suspend fun AppViewModel.createChannelInvite(token: String, roomId: Int, audience: String, audienceAccountId: Int?, audienceRoomId: Int?, maxUses: Int) {
    val r = P8SuperApi.createChannelInvite(token, roomId, CreateInviteReq(audience, audienceAccountId, audienceRoomId, maxUses))
    // On Ok the invite is stored before the setup flag is raised, so both are set once the request
    // succeeds.
    when (r) {
        is ApiResult.Ok -> { _channelInvite.value = r.value; _inviteSetupOpen.value = true }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> postNotice(r.message)
    }
}
