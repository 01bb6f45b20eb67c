package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 会话（私聊 dm / 群 group / 频道 channel）；私聊时 peer 为对方。 */
@Serializable
data class RoomOut(
    val id: Int,
    val name: String = "",
    val type: String = "group",
    val peer: PeerOut? = null,
    @SerialName("last_seq") val lastSeq: Int = 0,
    val unread: Int = 0,
    val announcement: String? = null,
    @SerialName("announcement_updated_at") val announcementUpdatedAt: String? = null,
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_created_at") val lastCreatedAt: String? = null,
)
