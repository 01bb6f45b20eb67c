/*
 * Serializable holder for subscribed channels, rooms and channel IDs.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so a missing key decodes as an empty list.
 */
@Serializable
data class SubscriptionListOut(
    val channels: List<ChannelOut> = emptyList(),
    val rooms: List<ChannelOut> = emptyList(),
    @SerialName("channel_ids") val channelIds: List<Int> = emptyList(),
)
