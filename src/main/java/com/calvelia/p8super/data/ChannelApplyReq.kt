/*
 * Request body for applying for a channel, serialized with kotlinx.serialization.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title and purpose are required; kind defaults to "private" and targetRoomId to null.
 */
@Serializable
data class ChannelApplyReq(
    val title: String,
    val purpose: String,
    val kind: String = "private",
    @SerialName("target_room_id") val targetRoomId: Int? = null,
)
