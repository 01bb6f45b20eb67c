/*
 * Holds the decoded reply to accepting a group invite; a missing JSON key falls back to its
 * default, so ok reads false.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupInviteAcceptOut(
    val ok: Boolean = false,
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("group_name") val groupName: String = "",
)
