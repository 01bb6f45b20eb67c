/*
 * Holds decoded group details (room, members, announcement); every property has a default, so a
 * reply missing any key still decodes.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike the invite reply, ok defaults to true here.
 */
@Serializable
data class GroupMetaOut(
    val ok: Boolean = true,
    val room: RoomOut? = null,
    val members: List<MemberOut>? = null,
    val announcement: String? = null,
    @SerialName("announcement_updated_at") val announcementUpdatedAt: String? = null,
)
