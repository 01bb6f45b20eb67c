/*
 * Loads subscriptions into one id set and marks matching channels and the open channel subscribed;
 * non-auth errors are ignored.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadSubscriptions(t: String) {
    when (val r = P8SuperApi.listSubscriptions(t)) {
        is ApiResult.Ok -> {
            subscriptionsLoadedOnce = true
            // Union of plain ids and the roomIds of channel and room entries, so duplicates
            // collapse.
            val merged = buildSet {
                addAll(r.value.channelIds)
                r.value.channels.forEach { add(it.roomId) }
                r.value.rooms.forEach { add(it.roomId) }
            }
            _subscribedChannelIds.value = merged
            // With an empty set nothing is touched, so channels already marked subscribed keep
            // their flag.
            if (merged.isNotEmpty()) {
                _channels.update { list ->
                    list.map { c -> if (c.roomId in merged) c.copy(subscribed = true) else c }
                }
                _openChannel.update { c ->
                    c?.copy(subscribed = c.roomId in merged)
                }
            }
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        else -> Unit
    }
}
