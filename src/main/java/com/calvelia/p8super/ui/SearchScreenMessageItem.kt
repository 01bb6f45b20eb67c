/*
 * Renders the message hit at a lazy-list position as a MessageRow whose click hands that hit to
 * onOpenMessage.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calvelia.p8super.data.SearchHitOut

/**
 * Draws the message hit at a list position as a clickable row.
 */
class SearchScreenMessageItem(
    private val items: List<*>,
    private val onOpenMessage: (SearchHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Throws ClassCastException if another type sits at this index.
        val hit = items[index] as SearchHitOut
        // The click handler is only rebuilt when the callback or the hit changes.
        val onClick = remember(onOpenMessage, hit) { { onOpenMessage(hit) } }
        // Because the handler is remembered, MessageRow gets the same click object on
        // recompositions where neither the hit nor the callback changed.
        MessageRow(hit, onClick)
    }
}
