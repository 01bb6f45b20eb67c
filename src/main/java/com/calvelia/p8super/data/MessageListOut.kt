/*
 * Holds a decoded batch of messages with its last sequence number; absent keys default to an empty
 * list and zero.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageListOut(
    val messages: List<MessageOut> = emptyList(),
    @SerialName("last_seq") val lastSeq: Int = 0,
)
