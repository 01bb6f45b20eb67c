package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; absent keys decode to defaults, like kind "system".
 */
@Serializable
data class MailOut(
    val id: Int,
    val kind: String = "system",
    @SerialName("kind_label") val kindLabel: String = "",
    val title: String = "",
    val body: String = "",
    @SerialName("room_id") val roomId: Int? = null,
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
