/*
 * Marks all mail read on the server and, on success, flags each loaded mail read locally; auth
 * loss goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runMarkAllMailRead(t: String, model: AppViewModel) {
    // 空 ids 列表用于全部已读
    when (val r = P8SuperApi.markMailRead(t, emptyList())) {
        is ApiResult.Ok -> {
            model._mails.update { list -> list.map { it.copy(read = true) } }
            // Zeroed outright rather than decremented, since every mail is now read.
            model._mailUnread.value = 0
        }
        is ApiResult.Unauthorized -> model.handleAuthLost(r.message)
        else -> {}
    }
}
