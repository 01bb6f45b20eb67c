/*
 * Models one notification decoded with kotlinx.serialization, where every field has a default so
 * absent JSON keys still decode, and derives a classification flag and a jump target id.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationOut(
    val id: Int = 0,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("message_id") val messageId: Int? = null,
    @SerialName("post_id") val postId: Int? = null,
    @SerialName("room_type") val roomType: String = "",
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
) {
    /**
     * Kind is matched case-insensitively by substring, but roomType only by exact, case-sensitive
     * match; e.g. kind "NewComment" qualifies, roomType "Channel" does not.
     */
    val isArticleLike: Boolean get() {
        val lower = kind.lowercase()
        return lower.contains("post") || lower.contains("article") ||
            lower.contains("comment") ||
            roomType in setOf("channel", "public", "private", "invite", "system")
    }

    // Prefers a positive post id, otherwise the message id, otherwise 0.
    val jumpMessageId: Int get() = (postId ?: 0).takeIf { it > 0 } ?: messageId ?: 0
}
