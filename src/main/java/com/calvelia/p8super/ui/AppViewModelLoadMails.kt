/*
 * Fetches the mailbox for token t, storing the mails and the unread count on success and posting a
 * notice on error.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Refresh the mailbox and its unread count. */
suspend fun AppViewModel.loadMails(t: String) {
    when (val r = P8SuperApi.listMail(t)) {
        is ApiResult.Ok -> { _mails.value = r.value.mails; _mailUnread.value = r.value.unread }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> postNotice(r.message)
    }
    // This runs after every result branch, including auth loss and errors.
    _mailLoading.value = false
}
