package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 渠道兑换接口返回。 */
@Serializable
data class RedeemChannelOut(
    val ok: Boolean = false,
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("channel_name") val channelName: String = "",
    val message: String = "",
)
