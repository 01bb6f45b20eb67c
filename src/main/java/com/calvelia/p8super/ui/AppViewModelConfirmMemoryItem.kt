/*
 * Confirms item m.id under rid; success posts a notice and then reloads memory, an error is shown
 * as a notice, and lost auth goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.P8SuperApi

// 确认记忆条目，成功后重新加载记忆。
suspend fun AppViewModel.runConfirmMemoryItem(t: String, rid: Int, m: MemoryItemOut) {
  when (val r = P8SuperApi.confirmMemory(t, rid, m.id)) {
    is ApiResult.Ok -> { postNotice("已确认"); loadMemory() }
    is ApiResult.Unauthorized -> handleAuthLost(r.message)
    is ApiResult.Err -> postNotice("确认失败：${r.message}")
  }
}
