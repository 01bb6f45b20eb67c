/*
 * Renders the article hit at a lazy-list position as an ArticleRow whose click hands that hit to
 * onOpenArticle.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calvelia.p8super.data.SearchPostHitOut

/**
 * Draws the article hit at a list position as a clickable row.
 */
class SearchScreenArticleItem(
    private val items: List<*>,
    private val onOpenArticle: (SearchPostHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Throws ClassCastException if the item here is not a SearchPostHitOut.
        val hit = items[index] as SearchPostHitOut
        // The click handler is only rebuilt when the callback or the hit changes.
        val onClick = remember(onOpenArticle, hit) { { onOpenArticle(hit) } }
        // ArticleRow receives the remembered handler, so its click parameter stays the same object
        // across recompositions of an unchanged hit.
        ArticleRow(hit, onClick)
    }
}
