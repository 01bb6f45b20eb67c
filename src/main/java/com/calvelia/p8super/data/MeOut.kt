/*
 * Serializable payload pairing one required AccountOut with a DeviceOut list that defaults to
 * empty when omitted.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class MeOut(
    val account: AccountOut,
    val devices: List<DeviceOut> = emptyList(),
)
