/*
 * Replaces the member list with the roster of room roomId.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Load the roster of a room. */
suspend fun AppViewModel.loadMembers(t: String, roomId: Int) {
    // On error the previous roster stays in _members and nothing is reported.
    when (val r = P8SuperApi.roomMembers(t, roomId)) {
        is ApiResult.Ok -> _members.value = r.value.members
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {}
    }
}
