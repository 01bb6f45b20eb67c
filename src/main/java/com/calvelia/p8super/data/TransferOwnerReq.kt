package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as one key, account_id; private, so usable only within this file.
 */
@Serializable
private data class TransferOwnerReq(
    @SerialName("account_id") val accountId: Int
)
