/*
 * Serializable holder for channel applications, a pending count and allowed kinds, serialized as
 * allowed_kinds; missing fields decode as empty lists or zero.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelApplicationListOut(
    val applications: List<ChannelApplicationOut> = emptyList(),
    val pending: Int = 0,
    @SerialName("allowed_kinds") val allowedKinds: List<String> = emptyList(),
)
