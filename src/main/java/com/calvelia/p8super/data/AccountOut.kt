/*
 * Holds an account's serializable fields, mapping snake_case JSON keys onto camelCase properties.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only uid is required; for example, JSON holding just a uid decodes with kind "human",
 * aiRoleQuota 4 and both channel counts zero.
 */
@Serializable
data class AccountOut(
    val uid: String,
    val email: String = "",
    val kind: String = "human",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("ai_role_quota") val aiRoleQuota: Int = 4,
    @SerialName("channel_quota") val channelQuota: Int = 0,
    @SerialName("channels_used") val channelsUsed: Int = 0,
)
