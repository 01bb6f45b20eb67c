package com.calvelia.p8super.ui

import com.calvelia.p8super.data.LedgerItem

// Gives no content type for any ledger item.
object GovernanceLedgerDefault : (LedgerItem) -> Any? {
    /**
     * Returning null for every item puts all ledger rows under one content type.
     */
    override fun invoke(item: LedgerItem): Any? = null
}
