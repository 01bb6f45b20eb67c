/*
 * Asks the API to remove a friend; success reloads friends and posts a notice, errors post their
 * message, and lost auth goes to handleAuthLost.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.removeFriend(t: String, accountId: Int) {
    when (val r = P8SuperApi.removeFriend(t, accountId)) {
        is ApiResult.Ok -> { loadFriends(); postNotice("已删除好友") }
        is ApiResult.Err -> postNotice(r.message)
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
    }
}
