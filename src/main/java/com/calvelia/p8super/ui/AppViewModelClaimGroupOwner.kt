/*
 * Claims ownership of a room's group; success posts a notice and refreshes owner data for that
 * room id, and every branch ends by calling onDone with the outcome.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

// 认领群主：成功后刷新该群的群主相关数据。
suspend fun AppViewModel.runClaimGroupOwner(t: String, room: RoomOut, onDone: (Boolean) -> Unit) {
  when (val r = P8SuperApi.claimOwner(t, room.id)) {
    is ApiResult.Ok -> {
      postNotice("你已成为群主")
      refreshAfterOwnerChange(room.id)
      onDone(true)
    }
    is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false) }
    is ApiResult.Err -> { postNotice(r.message); onDone(false) }
  }
}
