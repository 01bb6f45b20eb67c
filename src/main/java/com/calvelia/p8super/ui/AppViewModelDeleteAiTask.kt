/*
 * Deletes an AI task in a room, then reloads the task list.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 删除 AI 任务，成功后重新加载任务列表。 */
suspend fun AppViewModel.deleteAiTask(token: String, roomId: Int, taskId: Int) {
    // Unauthorized passes a fixed message instead of r.message.
    when (val r = P8SuperApi.deleteAiTask(token, roomId, taskId)) {
        is ApiResult.Ok -> loadAiTasks(); is ApiResult.Unauthorized -> handleAuthLost("登录失效")
        is ApiResult.Err -> postNotice(r.message)
    }
}
