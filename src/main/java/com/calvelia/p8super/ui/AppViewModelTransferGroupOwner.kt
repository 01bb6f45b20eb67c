/*
 * Asks the API to hand group ownership to accountId and reports the outcome through onDone; on
 * success it posts a notice naming the new owner and refreshes the room via
 * refreshAfterOwnerChange.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

/** 把群主转让给成员；成功后刷新该群的状态。 */
internal suspend fun AppViewModel.transferGroupOwner(
    token: String,
    room: RoomOut,
    accountId: Int,
    onDone: (Boolean) -> Unit,
) {
    when (val result = P8SuperApi.transferOwner(token, room.id, accountId)) {
        is ApiResult.Ok -> {
            // A blank ownerName falls back to 对方.
            postNotice("已转让群主给「${result.value.ownerName.ifBlank { "对方" }}」")
            refreshAfterOwnerChange(room.id)
            onDone(true)
        }
        is ApiResult.Unauthorized -> {
            handleAuthLost(result.message)
            onDone(false)
        }
        is ApiResult.Err -> {
            postNotice(result.message)
            onDone(false)
        }
    }
}
