/*
 * Renders the lazy-list row at a given index as a space row, wiring its click to a remembered
 * open-space action.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calvelia.p8super.data.SearchSpaceHitOut

class SpaceItemContent(private val items: List<Any?>, private val onOpenSpace: (SearchSpaceHitOut) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a SearchSpaceHitOut, or the cast throws.
        val g = items[index] as SearchSpaceHitOut
        // Keyed on both callback and hit, so the action is rebuilt only when either changes.
        SpaceRow(g, remember(onOpenSpace, g) { OpenSpaceAction(onOpenSpace, g) })
    }
}
