/*
 * Serializable list of roles with a quota; missing keys decode as an empty list and quota 4.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class AiRoleListOut(
    val roles: List<AiRoleOut> = emptyList(),
    val quota: Int = 4,
)
