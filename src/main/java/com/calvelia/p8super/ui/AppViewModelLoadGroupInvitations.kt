/*
 * Queues each fetched group invitation that isInviteExpired does not flag, through
 * enqueueGroupInvite and in server order.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Queue every invitation that has not expired yet. */
suspend fun AppViewModel.loadGroupInvitations(t: String) {
    // A plain error is ignored, so nothing is queued and nothing is reported.
    when (val r = P8SuperApi.groupInvitations(t)) {
        is ApiResult.Ok -> r.value.invitations
            .filterNot { isInviteExpired(it) }
            .forEach { enqueueGroupInvite(it) }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {}
    }
}
