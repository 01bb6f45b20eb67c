/*
 * Wraps one token string as a serializable request body.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Public, unlike RedeemInviteReq, so other packages can build it.
 */
@Serializable
data class RedeemChannelReq(val token: String)
