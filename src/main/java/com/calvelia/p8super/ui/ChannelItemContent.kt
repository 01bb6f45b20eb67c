/*
 * Renders one space search hit inside a lazy list. It picks the hit by index, binds onOpenSpace to
 * it in a remembered OpenSpaceAction2 and passes both to SpaceRow.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.SearchSpaceHitOut

private class ChannelItemContent(
    private val items: List<SearchSpaceHitOut>,
    private val onOpenSpace: (SearchSpaceHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index out of range throws.
        val item = items[index]
        // Reuses the action until the callback or the hit changes, then builds a fresh one for the
        // new pair.
        val openSpace = remember(onOpenSpace, item) {
            OpenSpaceAction2(onOpenSpace, item)
        }
        SpaceRow(out = item, onClick = openSpace)
    }
}
