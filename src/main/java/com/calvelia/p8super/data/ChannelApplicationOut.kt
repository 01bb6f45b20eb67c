package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelApplicationOut(
    val id: Int,
    val title: String = "",
    val purpose: String = "",
    val kind: String = "public",
    val status: String = "pending",
    @SerialName("ai_reason") val aiReason: String? = null,
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("target_room_id") val targetRoomId: Int? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
)
