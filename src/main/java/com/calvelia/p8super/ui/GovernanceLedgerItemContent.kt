/*
 * Draws the ledger entry at a list index as a LedgerCard. The card's callback stores that entry in
 * the shared appealing state, which the caller owns.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calvelia.p8super.data.LedgerItem

class GovernanceLedgerItemContent(private val items: List<LedgerItem>, private val appealing: MutableState<LedgerItem?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Setting appealing makes anything that reads it recompose.
        LedgerCard(item, { appealing.value = item })
    }
}
