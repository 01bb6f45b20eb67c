/*
 * Holds one search hit decoded with kotlinx.serialization, mapping snake_case keys onto properties
 * whose defaults let absent keys still decode.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchSpaceHitOut(
    @SerialName("room_id")
    val roomId: Int = 0,
    val name: String = "",
    val type: String = "",
    @SerialName("room_type")
    val roomType: String = "",
    val kind: String = "",
    @SerialName("parent_name")
    val parentName: String = "",
    val topic: String = "",
) {
    /**
     * True when any of type, roomType or kind holds one of six labels, so kind "invite" alone
     * suffices.
     */
    val isChannel: Boolean
        get() = listOf(type, roomType, kind).any { it in setOf("channel", "public", "private", "invite", "friends", "system") }
}
