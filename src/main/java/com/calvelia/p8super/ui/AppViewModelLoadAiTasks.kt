/*
 * Fetches a room's AI tasks into view-model state. The loading flag is only cleared here and is
 * never set.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** 加载房间的 AI 任务列表；角色名非空时一并更新。无论结果如何，最后都清除加载状态。 */
internal suspend fun AppViewModel.loadAiTasks(token: String, roomId: Int) {
    when (val result = P8SuperApi.listAiTasks(token, roomId)) {
        is ApiResult.Ok -> {
            _aiTasks.value = result.value.tasks
            // A blank role name keeps the name already stored instead of overwriting it with an
            // empty one.
            if (result.value.roleName.isNotBlank()) _aiTasksRoleName.value = result.value.roleName
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice(result.message)
    }
    _aiTasksLoading.value = false
}
