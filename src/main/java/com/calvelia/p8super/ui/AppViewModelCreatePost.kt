/*
 * Submits post content to a room, reports the outcome through a notice and the onDone callback,
 * then refreshes the room's posts.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.delay

/** 发文章（提交后进入审核，3s 后回填审核状态）。 */
suspend fun AppViewModel.createPost(token: String, roomId: Int, content: String, onDone: (Boolean, String) -> Unit) {
    // The Unauthorized branch calls neither onDone nor loadPosts, so a caller waiting on onDone
    // gets no answer in that case.
    when (val r = P8SuperApi.createPost(token, roomId, content)) {
        is ApiResult.Ok -> {
            val msg = "已提交，频道管家正在审核"
            postNotice(msg); onDone(true, msg)
            // delay suspends this coroutine after onDone has already run, so the refresh comes
            // about 3000 ms after the caller was told.
            delay(3000); loadPosts(roomId)   // 3s 后读一次审核状态
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> { postNotice(r.message); onDone(false, r.message) }
    }
}
