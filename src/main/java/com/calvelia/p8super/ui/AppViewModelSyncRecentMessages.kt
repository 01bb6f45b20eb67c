/*
 * Fetches messages for a room and merges them into the open chat, then advances that room's
 * lastSeq in the room list; non-auth errors are dropped silently.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.syncRecentMessages(token: String, roomId: Int) {
    when (val result = P8SuperApi.listMessages(token, roomId, 0, 50)) {
        is ApiResult.Ok -> {
            if (result.value.messages.isEmpty()) return
            _messages.update { current ->
                if (_chatRoom.value?.id != roomId) return@update current
                // Newer copies of a message replace older ones with the same id
                dedupeStatus((current + result.value.messages).associateBy { it.id }.values.sortedBy { it.seq })
            }
            _rooms.update { current ->
                current.map {
                    // maxOf keeps lastSeq from moving backward, e.g. local 12 and server 9 stays
                    // 12.
                    if (it.id == roomId) it.copy(lastSeq = maxOf(it.lastSeq, result.value.lastSeq)) else it
                }
            }
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> Unit
    }
}
