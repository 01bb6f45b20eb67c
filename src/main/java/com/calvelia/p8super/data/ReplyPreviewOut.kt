package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preview of a message being replied to.
 */
@Serializable
data class ReplyPreviewOut(
    @SerialName("message_id") val messageId: Int = 0,
    @SerialName("sender_name") val senderName: String = "",
    val body: String = "",
    val revoked: Boolean = false,
)
