/*
 * Serializable request body that sends one account id as "account_id".
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable internal data class DmReq(@SerialName("account_id") val accountId: Int)
