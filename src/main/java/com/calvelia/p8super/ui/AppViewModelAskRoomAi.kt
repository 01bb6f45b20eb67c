/*
 * Asks a room's AI a question, retrying once on an alternate endpoint when the first error looks
 * like a missing route, then publishes either the answer or an error message.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

// 向房间 AI 提问；主接口返回 404/405 或“不存在”时改用备用接口。
suspend fun AppViewModel.runAskRoomAi(t: String, room: RoomOut, q: String) {
  var r = P8SuperApi.askRoomAi(t, room.id, q)
  if (r is ApiResult.Err) {
    val msg = r.message
    if (msg.contains("404") || msg.contains("405") || msg.contains("not found", true) || msg.contains("method not allowed", true)) {
      r = P8SuperApi.askRoomAiAlt(t, room.id, q)
    }
  }
  when (r) {
    is ApiResult.Ok -> {
      val out = r.value
      // A blank answer counts as a failure.
      if (out.text.isBlank()) _roomAskError.value = "AI 没有返回内容，请换个问法重试" else _roomAsk.value = out
    }
    is ApiResult.Unauthorized -> {
      handleAuthLost(r.message)
    }
    is ApiResult.Err -> {
      _roomAskError.value = friendlyAiError(r.message)
    }
  }
  // Cleared on every branch, including lost auth.
  _roomAsking.value = false
}
