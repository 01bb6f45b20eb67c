package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 收藏列表中的一篇帖子。 */
@Serializable
data class FavoritePostOut(
    @SerialName("message_id") val messageId: Int,
    @SerialName("room_id") val roomId: Int = 0,
    @SerialName("channel_name") val channelName: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("favorited_at") val favoritedAt: String = "",
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
)
