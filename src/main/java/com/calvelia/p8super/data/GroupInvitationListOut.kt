package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/** 群邀请列表响应 */
@Serializable
data class GroupInvitationListOut(
    val invitations: List<GroupInvitationOut> = emptyList(),
)
