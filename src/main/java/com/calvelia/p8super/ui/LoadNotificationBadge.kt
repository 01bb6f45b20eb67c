package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Quietly refresh just the unread-notification count (for the bottom-nav badge). */
suspend fun AppViewModel.loadNotificationBadge(token: String) {
    // Only the unread total is used, so one item is enough.
    val r = P8SuperApi.getNotifications(token, limit = 1)
    if (r is ApiResult.Ok) _notifUnread.value = r.value.unread
}
