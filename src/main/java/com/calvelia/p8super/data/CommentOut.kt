/*
 * Holds one comment as a kotlinx.serialization data class, mapping snake_case serial names such as
 * post_id onto camelCase properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field yields 0, an empty string or
 * false instead of failing.
 */
@Serializable
data class CommentOut(
    val id: Int = 0,
    @SerialName("post_id") val postId: Int = 0,
    @SerialName("message_id") val messageId: Int = 0,
    @SerialName("author_id") val authorId: Int = 0,
    @SerialName("author_name") val authorName: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val deleted: Boolean = false,
    val mine: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
)
