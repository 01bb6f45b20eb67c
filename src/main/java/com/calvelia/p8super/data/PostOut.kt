package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 帖子详情：PostBriefOut 的字段加上所在频道与正文。 */
@Serializable
data class PostOut(
    @SerialName("message_id") val messageId: Int,
    @SerialName("room_id") val roomId: Int = 0,
    @SerialName("channel_name") val channelName: String = "",
    val seq: Int = 0,
    val title: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("author_id") val authorId: Int = 0,
    @SerialName("author_name") val authorName: String = "",
    @SerialName("review_status") val reviewStatus: String = "approved",
    val pinned: Boolean = false,
    val liked: Boolean = false,
    @SerialName("like_count") val likeCount: Int = 0,
    val favorited: Boolean = false,
    @SerialName("favorite_count") val favoriteCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("can_manage") val canManage: Boolean = false,
    @SerialName("can_pin") val canPin: Boolean = false,
)
