/*
 * Requests an AI summary for a room and publishes it to the room-summary state, or sets an error
 * when the call fails or nothing was summarized.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RoomOut

internal suspend fun AppViewModel.summarizeRoom(token: String, room: RoomOut) {
    when (val result = P8SuperApi.aiSummaryRoom(token, room.id)) {
        is ApiResult.Ok -> {
            val value = result.value
            val summary = value.summary.ifBlank { value.guide?.conclusion.orEmpty() }
            // A reply counts as empty only when summary, falling back to the guide conclusion,
            // title and conclusion are all blank and points is empty.
            if (summary.isBlank() && value.title.isBlank() && value.points.isEmpty() && value.conclusion.isBlank()) {
                _roomSummaryError.value = "这个群还没有可总结的消息"
            } else {
                _roomSummary.value = value
            }
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> _roomSummaryError.value = friendlyAiError(result.message)
    }
    // Reached after every branch, so loading always ends.
    _roomSummaryLoading.value = false
}
