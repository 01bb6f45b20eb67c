/*
 * Serializable invite payload whose audience ID and use-limit fields map to snake_case keys.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to "anyone", null IDs and a maxUses of zero.
 */
@Serializable data class CreateInviteReq(
    val audience: String = "anyone",
    @SerialName("audience_account_id") val audienceAccountId: Int? = null,
    @SerialName("audience_room_id") val audienceRoomId: Int? = null,
    @SerialName("max_uses") val maxUses: Int = 0
)
