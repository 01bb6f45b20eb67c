/*
 * Decodes a list of ledger items, and an absent items field becomes an empty list.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerListOut(
    val items: List<LedgerItem> = emptyList()
)
