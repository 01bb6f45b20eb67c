/*
 * Models the JSON reply to a post action, with its snake_case keys mapped to camelCase fields.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to their defaults: ok becomes true and every other field becomes null.
 */
@Serializable
data class PostActionOut(
    val ok: Boolean = true,
    val liked: Boolean? = null,
    @SerialName("like_count") val likeCount: Int? = null,
    val favorited: Boolean? = null,
    @SerialName("favorite_count") val favoriteCount: Int? = null,
    val pinned: Boolean? = null,
    @SerialName("comment_count") val commentCount: Int? = null,
    val subscribed: Boolean? = null,
)
