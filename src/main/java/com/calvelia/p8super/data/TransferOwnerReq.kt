package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as one key, account_id; internal to the data package.
 */
@Serializable
internal data class TransferOwnerReq(
    @SerialName("account_id") val accountId: Int
)
