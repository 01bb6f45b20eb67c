/*
 * Describes one chat message decoded from JSON through kotlinx.serialization, with snake_case keys
 * mapped to property names.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and seq lack defaults, so a payload missing kind decodes as a text message with an empty
 * body.
 */
@Serializable data class MessageOut(
    val id: Int,
    val seq: Int,
    @SerialName("sender_kind") val senderKind: String = "human",
    @SerialName("sender_id") val senderId: Int = 0,
    @SerialName("sender_name") val senderName: String = "",
    val kind: String = "text",
    val body: String = "",
    @SerialName("reply_to_id") val replyToId: Int? = null,
    val mentions: List<Int> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
    val media: MediaOut? = null,
    @SerialName("reply_to") val replyTo: ReplyPreviewOut? = null,
    @SerialName("forwarded_from") val forwardedFrom: String? = null,
    val revoked: Boolean = false,
    @SerialName("revoked_at") val revokedAt: String? = null,
) {
    /**
     * Exact match only, so the default "human" gives false.
     */
    val isAi: Boolean get() = senderKind == "ai"
    /**
     * The default "text" kind gives false.
     */
    val isSystemKind: Boolean get() = kind == "system" || kind == "ai_status" || kind == "ai_notice"
}
