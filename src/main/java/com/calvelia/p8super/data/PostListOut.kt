/*
 * Models one JSON page of a room's posts.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only roomId is required; other absent fields decode as empty, null or false.
 */
@Serializable
data class PostListOut(
    @SerialName("room_id") val roomId: Int,
    @SerialName("channel_name") val channelName: String = "",
    val posts: List<PostBriefOut> = emptyList(),
    @SerialName("next_cursor") val nextCursor: Int? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
