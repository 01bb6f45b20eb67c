/*
 * One search hit, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only message_id and room_id have no default, so decoding needs both keys; any other missing key
 * takes the listed default.
 */
@Serializable
data class SearchHitOut(
    @SerialName("message_id") val messageId: Int,
    @SerialName("room_id") val roomId: Int,
    @SerialName("room_name") val roomName: String = "",
    @SerialName("room_type") val roomType: String = "group",
    @SerialName("sender_kind") val senderKind: String = "human",
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("body") val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("seq") val seq: Int = 0,
)
