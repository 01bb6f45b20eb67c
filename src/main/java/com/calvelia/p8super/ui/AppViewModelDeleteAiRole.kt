/*
 * Deletes an AI role on the server and, on success, drops it from the locally held list.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

/** 删除 AI 角色。 */
suspend fun AppViewModel.deleteAiRole(token: String, roleId: Int, onDone: (Boolean) -> Unit) {
    // Filtering by id removes the role without reloading; an id not in the list leaves it
    // unchanged, and Unauthorized never reaches onDone.
    when (val r = P8SuperApi.deleteAiRole(token, roleId)) {
        is ApiResult.Ok -> { postNotice("已删除"); _myAiRoles.update { list -> list.filter { it.id != roleId } }; onDone(true) }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> { postNotice(r.message); onDone(false) }
    }
}
