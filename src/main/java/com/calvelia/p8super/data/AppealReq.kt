/*
 * Serializable payload pairing an integer ledger id, serialized under the key ledger_id, with
 * statement text.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AppealReq(
    @SerialName("ledger_id") val ledgerId: Int,
    val statement: String
)
