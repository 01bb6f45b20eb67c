package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Internal, so only the data package builds or serializes this request.
 */
@Serializable
internal data class RedeemInviteReq(val token: String)
