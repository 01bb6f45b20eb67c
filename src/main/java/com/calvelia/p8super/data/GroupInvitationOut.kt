package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群邀请记录 */
@Serializable
data class GroupInvitationOut(
    val id: Int,
    @SerialName("room_id") val roomId: Int,
    @SerialName("group_name") val groupName: String = "",
    val inviter: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
