/*
 * Files a report on a message through the API and posts a notice, then tells the caller the
 * outcome through onDone, which gets true only on success.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.reportPost(t: String, messageId: Int, text: String, onDone: (Boolean) -> Unit) {
    when (val r = P8SuperApi.reportPost(t, messageId, text)) {
        is ApiResult.Ok -> { postNotice("已提交，服务AI 将复核"); onDone(true) }
        is ApiResult.Err -> { postNotice(r.message); onDone(false) }
        is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false) }
    }
}
