/*
 * Draws one message search hit per lazy-list item. The hit at the index is paired with
 * onOpenMessage in an OpenMessageAction and passed to MessageRow. It has the same shape as
 * GroupItemContent, with message hits instead of space hits.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.SearchHitOut

private class MessageItemContent(
    private val items: List<SearchHitOut>,
    private val onOpenMessage: (SearchHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws. The scope argument is not
        // read.
        val item = items[index]
        // Keyed on callback and hit so the action stays the same instance until either of them
        // changes.
        val openMessage = remember(onOpenMessage, item) {
            OpenMessageAction(onOpenMessage, item)
        }
        MessageRow(out = item, onClick = openMessage)
    }
}
