package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** Page through the messages after [after] (at most 10 pages), then mark the room read. */
suspend fun AppViewModel.loadMessages(after: Int, t: String, roomId: Int) {
    var sinceSeq = after
    var pages = 0
    val limit = 50
    // At most 10 pages of up to 50, so one call fetches at most 500 messages.
    while (pages < 10) {
        pages++
        when (val r = P8SuperApi.listMessages(t, roomId, sinceSeq)) {
            is ApiResult.Ok -> {
                val out = r.value
                if (out.messages.isNotEmpty()) _messages.update { list ->
                    // only append messages whose id is not already loaded
                    val ids = list.map { it.id }.toHashSet()
                    dedupeStatus(list + out.messages.filter { it.id !in ids })
                }
                val newest = out.messages.lastOrNull()?.seq ?: sinceSeq
                // A short page ends the loop, and so do a page that doesn't advance past sinceSeq
                // and the tenth page.
                if (out.messages.size < limit || newest <= sinceSeq || pages == 10) {
                    // Marks read up to the newest loaded message and zeroes this room's unread
                    // count.
                    val lastSeq = _messages.value.lastOrNull()?.seq ?: 0
                    if (lastSeq > 0) P8SuperApi.markRead(t, roomId, lastSeq)
                    _rooms.update { rs ->
                        rs.map { if (it.id == roomId) it.copy(lastSeq = maxOf(it.lastSeq, out.lastSeq), unread = 0) else it }
                    }
                    break
                }
                sinceSeq = newest
            }
            is ApiResult.Unauthorized -> { handleAuthLost(r.message); break }
            is ApiResult.Err -> break
        }
    }
    _messagesLoading.value = false
}
