/*
 * Holds one group application decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties and defaulting absent fields so sparse payloads still decode; only id is required.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupApplicationOut(
    val id: Int,
    val title: String = "",
    val purpose: String = "",
    val status: String = "pending",
    @SerialName("ai_reason") val aiReason: String? = null,
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
) {
    /**
     * Maps the three known status codes to fixed display labels; any other value, including an
     * empty string, is returned unchanged, so unrecognised statuses still render as their raw
     * code.
     */
    val statusLabel: String
        get() = when (status) {
            "pending" -> "审核中"
            "approved" -> "已通过"
            "rejected" -> "未通过"
            else -> status
        }
}
