/*
 * Serializable voice call participant: missing keys decode to defaults, with kind falling back to
 * "human".
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoicePeerOut(
    @SerialName("account_id") val accountId: Int = 0,
    val name: String = "",
    val kind: String = "human",
)
