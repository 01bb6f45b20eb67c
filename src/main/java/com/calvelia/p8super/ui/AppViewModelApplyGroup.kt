/*
 * Sends a group application; on success it updates the view model's application list, pending
 * count, error and dialog flags, then calls onDone(true), while an error is stored for display and
 * reported as false.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.GroupApplyReq
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

// 提交建群申请：成功后把申请放到列表最前，并标记为审核中。
suspend fun AppViewModel.runApplyGroup(t: String, name: String, why: String, onDone: (Boolean) -> Unit) {
    when (val r = P8SuperApi.applyGroup(t, GroupApplyReq(name, why))) {
        is ApiResult.Ok -> {
            val g: GroupApplicationOut = r.value
            // Drops any older entry with the same id, so [5, 3] plus a new 5 becomes [new 5, 3].
            _groupApps.update { list -> listOf(g) + list.filterNot { it.id == g.id } }
            // Only a zero count rises to one; a larger count stays as it is.
            _groupApplyPending.update { it.coerceAtLeast(1) }
            _groupApplyErr.value = null
            _groupApplyOpen.value = false
            postNotice("已提交，服务 AI 审核中")
            onDone(true)
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> {
            _groupApplyErr.value = r.message
            onDone(false)
        }
    }
}
