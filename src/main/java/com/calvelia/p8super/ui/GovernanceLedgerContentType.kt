/*
 * Turns a ledger content-type function into one that takes a list index.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.LedgerItem

class GovernanceLedgerContentType(private val contentType: (LedgerItem) -> Any?, private val items: List<LedgerItem>) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
