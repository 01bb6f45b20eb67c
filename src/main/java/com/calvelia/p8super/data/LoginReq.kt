package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal, so only the data package (P8SuperApi.login) builds this request.
 */
@Serializable
internal data class LoginReq(
    @SerialName("redeem_token") val redeemToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String? = null,
)
