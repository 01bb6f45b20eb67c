package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device session of the account; [isCurrent] marks this device.
 */
@Serializable
data class DeviceOut(
    @SerialName("session_id") val sessionId: Int,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String = "",
    @SerialName("is_current") val isCurrent: Boolean = false,
    @SerialName("online") val online: Boolean = false,
)
