/*
 * Prepends earlier chat messages, deduplicated by id and sorted by seq; the loading flag clears on
 * every outcome.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadOlderMessages(t: String, roomId: Int, first: Int) {
    // Request the window of up to 50 messages that precede the oldest loaded one.
    val beforeSeq = maxOf(0, first - 51)
    when (val r = P8SuperApi.listMessages(t, roomId, beforeSeq)) {
        is ApiResult.Ok -> {
            // Keeps seqs 1 to first - 1, dropping anything at or after the oldest loaded message.
            val older = r.value.messages.filter { it.seq in 1 until first }
            if (older.isNotEmpty()) _messages.update { cur ->
                val ids = cur.map { it.id }.toHashSet()
                (older.filter { it.id !in ids } + cur).sortedBy { it.seq }
            }
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        else -> {}
    }
    _loadingOlder.value = false
}
