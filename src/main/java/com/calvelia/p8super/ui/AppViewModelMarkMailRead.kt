/*
 * Marks one mail read by id. On success only that mail is flagged locally and the unread count
 * drops by one.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runMarkMailRead(t: String, mailId: Int, model: AppViewModel) {
    when (val r = P8SuperApi.markMailRead(t, listOf(mailId))) {
        is ApiResult.Ok -> {
            model._mails.update { list ->
                list.map { if (it.id == mailId) it.copy(read = true) else it }
            }
            // maxOf clamps the count, so 1 becomes 0 and 0 stays 0 rather than -1.
            model._mailUnread.update { maxOf(0, it - 1) }
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        else -> {}
    }
}
