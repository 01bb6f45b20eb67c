package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

/** 分发帖子评论删除事件。 */
internal fun AppViewModel.dispatchPostCommentDeleted(obj: JsonObject) = onPostCommentDeletedEvent(obj)
