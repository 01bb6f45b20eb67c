/*
 * Holds a brief post record that kotlinx.serialization maps to and from snake_case JSON keys, with
 * only messageId, seq and title required.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, any field absent from the JSON takes its default, so a missing review_status
 * reads as "approved" and missing counts or flags read as zero or false.
 */
@Serializable
data class PostBriefOut(
    @SerialName("message_id") val messageId: Int,
    val seq: Int,
    val title: String,
    @SerialName("created_at") val createdAt: String = "",
    val pinned: Boolean = false,
    @SerialName("review_status") val reviewStatus: String = "approved",
    @SerialName("author_id") val authorId: Int = 0,
    @SerialName("can_manage") val canManage: Boolean = false,
    // Reaction 汇总 + 当前用户 reaction + 评论数
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("favorite_count") val favoriteCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    val liked: Boolean = false,
    val favorited: Boolean = false,
    @SerialName("can_pin") val canPin: Boolean = false,
)
