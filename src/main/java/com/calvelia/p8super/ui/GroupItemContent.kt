/*
 * Draws one space search hit per lazy-list item. invoke looks up the hit by index, pairs it with
 * onOpenSpace in an OpenSpaceAction and passes both to SpaceRow. GroupItemKey and
 * GroupItemContentType read the same kind of list by the same index.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.SearchSpaceHitOut

private class GroupItemContent(
    private val items: List<SearchSpaceHitOut>,
    private val onOpenSpace: (SearchSpaceHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; otherwise the list lookup throws. The scope argument is not
        // read.
        val item = items[index]
        // Rebuilt only when the callback or the hit changes, so the action keeps its identity
        // across recompositions.
        val openSpace = remember(onOpenSpace, item) {
            OpenSpaceAction(onOpenSpace, item)
        }
        SpaceRow(out = item, onClick = openSpace)
    }
}
