/*
 * Sets or clears a friend's alias through the API and reloads friends on success; errors post
 * their message and lost auth goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.renameFriend(t: String, accountId: Int, alias: String?) {
    // Trimming and then nulling blank text means an alias of only spaces is sent as null, the same
    // as no alias.
    val clean = alias?.trim()?.takeIf { it.isNotBlank() }
    when (val r = P8SuperApi.updateFriendAlias(t, accountId, clean)) {
        is ApiResult.Ok -> { loadFriends(); postNotice("备注已更新") }
        is ApiResult.Err -> postNotice(r.message)
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
    }
}
