/*
 * Decodes a login response with a required token and account, while the expires_at field may be
 * absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginOut(
    val token: String,
    @SerialName("expires_at") val expiresAt: String = "",
    val account: AccountOut,
)
