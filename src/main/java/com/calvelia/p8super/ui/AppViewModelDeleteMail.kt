/*
 * Deletes a mail on the server, then removes it locally and keeps the unread counter in step.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** 删除站内信。 */
suspend fun AppViewModel.deleteMail(token: String, mailId: Int) {
    when (val r = P8SuperApi.deleteMail(token, mailId)) {
        is ApiResult.Ok -> {
            // This must run before the filter below removes the mail; an id not found gives null,
            // which counts as read.
            val wasUnread = _mails.value.find { it.id == mailId }?.read == false
            _mails.update { list -> list.filter { it.id != mailId } }
            // maxOf stops the count going below zero, so a count of 0 stays 0.
            if (wasUnread) _mailUnread.update { maxOf(0, it - 1) }
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> postNotice(r.message)
    }
}
