/*
 * Serializable request body carrying an optional name_prefix and bio, both defaulting to null.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateAiRoleReq(
    @SerialName("name_prefix") val namePrefix: String? = null,
    val bio: String? = null,
)
