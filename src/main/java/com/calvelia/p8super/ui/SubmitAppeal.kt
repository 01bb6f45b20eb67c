/*
 * Submits an appeal against a ledger entry and reports the outcome both through onDone and, on
 * success or error, as a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 用户就某条治理记录提交申诉。失败文案直接回显给用户。 */
internal suspend fun AppViewModel.submitAppeal(
    t: String,
    ledgerId: Int,
    statement: String,
    onDone: (ok: Boolean, err: String?) -> Unit
) {
    // Every branch calls onDone, so callers always get a callback.
    when (val r = P8SuperApi.submitAppeal(t, ledgerId, statement)) {
        is ApiResult.Ok -> {
            postNotice("已提交申诉，服务AI 正在复核")
            // Refreshes governance data after a successful submit.
            loadGovernance()
            onDone(true, null)
        }
        is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false, r.message) }
        is ApiResult.Err -> { onDone(false, r.message); postNotice(r.message) }
    }
}
