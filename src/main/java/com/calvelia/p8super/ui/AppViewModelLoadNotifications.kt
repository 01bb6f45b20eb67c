/*
 * Fetches the first notification page into view-model state, delegating lost auth and recording
 * other errors.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.loadNotifications(t: String) {
    when (val r = P8SuperApi.getNotifications(t, null)) {
        is ApiResult.Ok -> {
            _notifications.value = r.value.notifications
            _notifUnread.value = r.value.unread
            // Without a server cursor, the last item's id becomes the cursor; an empty page leaves
            // it null.
            notifNextCursor = r.value.nextCursor ?: r.value.notifications.lastOrNull()?.id
            _notifHasMore.value = r.value.hasMore
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _notifError.value = r.message
    }
    _notifLoading.value = false
}
