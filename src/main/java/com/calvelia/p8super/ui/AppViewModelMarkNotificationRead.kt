/*
 * Marks a single notification read by its id. On success only the matching loaded entry is
 * flagged, and auth loss goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runMarkNotificationRead(t: String, notif: NotificationOut, model: AppViewModel) {
    when (val r = P8SuperApi.markNotificationsRead(t, listOf(notif.id))) {
        is ApiResult.Ok -> {
            model._notifications.update { list ->
                list.map { if (it.id == notif.id) it.copy(read = true) else it }
            }
            // Decrements but never below zero: 2 becomes 1, 0 stays 0.
            model._notifUnread.update { maxOf(0, it - 1) }
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        else -> {}
    }
}
