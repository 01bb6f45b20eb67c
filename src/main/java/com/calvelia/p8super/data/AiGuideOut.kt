/*
 * Serializable guide data whose fields all have defaults, so decoding tolerates missing keys.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class AiGuideOut(
    val title: String = "",
    val points: List<String> = emptyList(),
    val audience: String = "",
    val conclusion: String = "",
)
