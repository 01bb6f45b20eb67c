/*
 * Holds one AI role record for kotlinx.serialization, mapping snake_case serialized keys onto
 * camelCase Kotlin properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; every other key may be absent when decoding and then takes its
 * default, with bio left null.
 */
@Serializable
data class AiRoleOut(
    val id: Int,
    val name: String,
    @SerialName("name_prefix") val namePrefix: String = "",
    @SerialName("name_suffix") val nameSuffix: String = "·助理",
    @SerialName("role_type") val roleType: String = "participant",
    val bio: String? = null,
    val capabilities: List<String> = emptyList(),
    @SerialName("is_preset") val isPreset: Boolean = false,
    val visibility: String = "private",
)
