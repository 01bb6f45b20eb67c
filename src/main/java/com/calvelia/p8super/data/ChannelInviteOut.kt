/*
 * Holds one channel invite as it moves between JSON and Kotlin, with SerialName mapping the
 * snake_case keys.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key still decodes; audience then falls back to
 * "anyone" and maxUses to 1.
 */
@Serializable
data class ChannelInviteOut(
    @SerialName("invite_id") val inviteId: Int = 0,
    @SerialName("room_id") val roomId: Int = 0,
    val token: String = "",
    @SerialName("deep_link") val deepLink: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val audience: String = "anyone",
    @SerialName("max_uses") val maxUses: Int = 1,
    @SerialName("used_count") val usedCount: Int = 0,
)
