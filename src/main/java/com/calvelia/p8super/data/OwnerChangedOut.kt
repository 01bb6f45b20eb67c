/*
 * Serializable success flag with an owner id and name, read from the snake_case keys owner_id and
 * owner_name; missing keys take the defaults.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnerChangedOut(
    val ok: Boolean = false,
    @SerialName("owner_id") val ownerId: Int = 0,
    @SerialName("owner_name") val ownerName: String = "",
)
