/*
 * Loads a room's working-memory items, keeping the previous role name when the server returns a
 * blank one.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

/** Load the working-memory snapshot for a room. */
suspend fun AppViewModel.loadMemory(t: String, rid: Int) {
    when (val r = P8SuperApi.listMemory(t, rid)) {
        is ApiResult.Ok -> { _memoryItems.value = r.value.items; if (r.value.roleName.isNotBlank()) _memoryRoleName.value = r.value.roleName }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _memoryError.value = r.message
    }
    // This is reset after every branch, so the loading indicator clears on failure too.
    _memoryLoading.value = false
}
