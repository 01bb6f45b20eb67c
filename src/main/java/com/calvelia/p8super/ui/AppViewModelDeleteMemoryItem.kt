/*
 * Deletes a memory item on the server, then removes it locally and posts a notice; lost
 * authorization goes to handleAuthLost, and other errors become a notice.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteMemoryItem(t: String, rid: Int, m: MemoryItemOut) {
    val result = P8SuperApi.deleteMemory(t, rid, m.id)
    when (result) {
        is ApiResult.Ok -> {
            // Drops every local entry with this id instead of reloading the list.
            _memoryItems.update { it.filterNot { item -> item.id == m.id } }
            postNotice("已删除")
        }
        is ApiResult.Unauthorized -> handleAuthLost(result.message)
        is ApiResult.Err -> postNotice("删除失败：${result.message}")
    }
}
