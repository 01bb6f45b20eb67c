/*
 * Serializable request payload whose prefix and role type fields map to snake_case keys.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults shown here.
 */
@Serializable data class CreateAiRoleReq(
    @SerialName("name_prefix") val namePrefix: String,
    @SerialName("role_type") val roleType: String = "participant",
    val bio: String? = null,
    val capabilities: List<String> = emptyList()
)
