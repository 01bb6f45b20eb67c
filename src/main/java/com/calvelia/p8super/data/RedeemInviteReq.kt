package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * File-private, so only code in this file can build or serialize this request.
 */
@Serializable
private data class RedeemInviteReq(val token: String)
