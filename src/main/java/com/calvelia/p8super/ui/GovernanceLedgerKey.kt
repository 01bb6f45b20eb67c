/*
 * Turns a ledger key function into one that takes a list index.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.LedgerItem

class GovernanceLedgerKey(private val key: (LedgerItem) -> Any?, private val items: List<LedgerItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
