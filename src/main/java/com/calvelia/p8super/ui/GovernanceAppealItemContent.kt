/*
 * Draws the appeal at a given list index as an AppealCard and does not use the lazy item scope.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calvelia.p8super.data.AppealItem

class GovernanceAppealItemContent(private val items: List<AppealItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val item = items[index]
        AppealCard(item)
    }
}
