package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Invite as returned by the server; `id` and `qr_content` are required.
 */
@Serializable
data class InviteOut(
    val id: Int,
    /** Raw invite token. Defaults to empty when absent. */
    val token: String = "",
    /** Content encoded in the invite QR code. */
    @SerialName("qr_content") val qrContent: String,
    /** Expiry timestamp as sent by the server. Defaults to empty when absent. */
    @SerialName("expires_at") val expiresAt: String = "",
)
