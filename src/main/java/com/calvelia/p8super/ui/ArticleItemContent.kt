/*
 * Renders one article search hit inside a lazy list. It looks the hit up by index, binds
 * onOpenArticle to it in a remembered OpenArticleAction and hands both to ArticleRow.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.SearchPostHitOut

private class ArticleItemContent(
    private val items: List<SearchPostHitOut>,
    private val onOpenArticle: (SearchPostHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Remembered per callback and hit pair so the row gets the same action object until either
        // input changes.
        val openArticle = remember(onOpenArticle, item) {
            OpenArticleAction(onOpenArticle, item)
        }
        ArticleRow(out = item, onClick = openArticle)
    }
}
