package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Result of inviting members to a room: the resulting `members`,
 * the `invited` ids and the `skipped` entries.
 */
@Serializable
data class InviteMemberOut(
    val members: List<MemberOut> = emptyList(),
    val invited: List<Int> = emptyList(),
    val skipped: List<InviteSkipOut> = emptyList(),
)
