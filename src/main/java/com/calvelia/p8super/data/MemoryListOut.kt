/*
 * Holds a decoded memory list for one role; the defaults let serialized input with missing keys
 * still decode.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemoryListOut(
    @SerialName("role_id") val roleId: Int = 0,
    @SerialName("role_name") val roleName: String = "",
    val owner: Boolean = false,
    val items: List<MemoryItemOut> = emptyList(),
)
