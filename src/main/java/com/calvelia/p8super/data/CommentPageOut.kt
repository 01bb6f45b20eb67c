package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 帖子评论的一页；next_cursor 传回 before 取更早的一页。 */
@Serializable
data class CommentPageOut(
    val comments: List<CommentOut> = emptyList(),
    @SerialName("next_cursor") val nextCursor: Int? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("comment_count") val commentCount: Int = 0,
    val total: Int = 0,
)
