/*
 * Appends an older notifications page without duplicates, moves the paging cursor and takes the
 * server's unread count; loading is reset afterwards.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** Fetch the next (older) page of the signed-in user's notifications into the list. */
suspend fun AppViewModel.loadMoreNotifications(token: String, before: Int) {
    when (val r = P8SuperApi.getNotifications(token, before)) {
        is ApiResult.Ok -> {
            // A set of listed ids filters out overlap with earlier pages.
            val have = _notifications.value.mapTo(HashSet()) { it.id }
            _notifications.update { it + r.value.notifications.filter { n -> n.id !in have } }
            notifNextCursor = r.value.nextCursor ?: r.value.notifications.lastOrNull()?.id
            _notifHasMore.value = r.value.hasMore
            // The unread count is replaced, not summed, with each page's value.
            _notifUnread.value = r.value.unread
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _notifError.value = r.message
    }
    _notifLoading.value = false
}
