/*
 * Holds one post search hit decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any field still decodes, using 0 or an empty
 * string.
 */
@Serializable
data class SearchPostHitOut(
    @SerialName("message_id") val messageId: Int = 0,
    @SerialName("room_id") val roomId: Int = 0,
    @SerialName("channel_name") val channelName: String = "",
    val title: String = "",
    val snippet: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("author_name") val authorName: String = "",
)
