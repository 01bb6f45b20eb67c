/*
 * Submits a channel application built from the form fields and folds the server's reply into the
 * application list and the dialog state. The returned status picks the branch. approved clears the
 * error, closes the dialog, posts a notice and reloads channels after resetting
 * channelsLoadedOnce. rejected shows the AI reason as the error, and any other status is treated
 * as waiting for review.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.ChannelApplyReq
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.runApplyChannel(
    title: String,
    purpose: String,
    kind: String,
    targetRoomId: Int?,
    t: String,
    onDone: (Boolean) -> Unit,
) {
    // Title and purpose are trimmed; kind and targetRoomId pass through unchanged.
    val req = ChannelApplyReq(
        title = title.trim(),
        purpose = purpose.trim(),
        kind = kind,
        targetRoomId = targetRoomId,
    )
    when (val r = P8SuperApi.applyChannel(t, req)) {
        is ApiResult.Ok -> {
            val app = r.value
            // The returned application goes to the front and replaces any entry with the same id,
            // so [3, 2] with app 2 becomes [2, 3].
            _channelApps.update { cur -> listOf(app) + cur.filter { it.id != app.id } }
            when (app.status) {
                "approved" -> {
                    _applyErr.value = null
                    _applyOpen.value = false
                    postNotice("频道已开通：「${app.title}」")
                    channelsLoadedOnce = false
                    loadChannels()
                }
                "rejected" -> {
                    // A null aiReason falls back to a fixed reason text.
                    _applyErr.value = "未通过：${app.aiReason ?: "不符合开设条件"}"
                    onDone(false)
                }
                else -> {
                    postNotice("已提交，服务 AI 审核中")
                    // onDone(true) is reached only here, for a status other than approved or
                    // rejected.
                    onDone(true)
                }
            }
        }

        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {
            _applyErr.value = r.message
            onDone(false)
        }
    }
}
