/*
 * Revokes a message through the API and, on success, patches the locally held message list instead
 * of reloading it; failures post a prefixed notice and lost auth goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.revokeMessage(t: String, message: MessageOut) {
    when (val r = P8SuperApi.revokeMessage(t, message.id)) {
        is ApiResult.Ok -> {
            // Matches by id, so only the revoked message changes and the list keeps its order and
            // size.
            _messages.update { list ->
                list.map {
                    // Revoked messages keep their slot but lose their content
                    if (it.id == message.id) it.copy(body = "", media = null, revoked = true) else it
                }
            }
            // Success uses a toast, while failure below uses a notice.
            postToast("已撤回")
        }
        is ApiResult.Err -> postNotice("撤回失败：${r.message}")
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
    }
}
