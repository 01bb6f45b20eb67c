package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build this request.
 */
@Serializable
private data class LoginReq(
    @SerialName("redeem_token") val redeemToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String? = null,
)
