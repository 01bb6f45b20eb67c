/*
 * Toggles an AI task and reloads the task list on success; auth loss passes a fixed message, other
 * errors post a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.toggleAiTask(token: String, roomId: Int, taskId: Int) {
    when (val result = P8SuperApi.toggleAiTask(token, roomId, taskId)) {
        is ApiResult.Ok -> loadAiTasks()
        is ApiResult.Unauthorized -> handleAuthLost("登录失效")
        is ApiResult.Err -> postNotice(result.message)
    }
}
