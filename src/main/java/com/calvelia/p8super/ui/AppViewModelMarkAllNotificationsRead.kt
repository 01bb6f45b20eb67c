/*
 * Marks all notifications read, with one retry on the alternate endpoint. On success it flags each
 * loaded notification read and zeroes the unread count.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runMarkAllNotificationsRead(t: String, model: AppViewModel) {
    // 主路径返回 404/405 时改用备用路径
    var r = P8SuperApi.markAllNotificationsRead(t)
    // An Err whose message contains "404" or "405" triggers the alternate call; Unauthorized or
    // other errors are not retried.
    if (r is ApiResult.Err && (r.message.contains("404") || r.message.contains("405"))) {
        r = P8SuperApi.markAllNotificationsReadAlt(t)
    }
    when (r) {
        is ApiResult.Ok -> {
            model._notifications.update { list -> list.map { it.copy(read = true) } }
            model._notifUnread.value = 0
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        is ApiResult.Err -> model.postNotice("全部已读失败：${r.message}")
    }
}
