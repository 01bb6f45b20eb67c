/*
 * Footer item whose look depends only on postsLoading: the caller owns the loading flag and the
 * paging, and this item just forwards taps to onLoadMore.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

/**
 * Load-more footer of the post list: a loading spinner while fetching, otherwise a low-key
 * "加载更多" button that asks for the next page.
 */
@Composable
internal fun LazyItemScope.LoadMoreItem(postsLoading: Boolean, onLoadMore: () -> Unit) {
    // Full width with centred content keeps the spinner and the button in the same place, so the
    // row does not jump when one replaces the other.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the button is removed rather than disabled, so this item cannot start
        // another page request until postsLoading turns false again.
        if (postsLoading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onLoadMore) { LText("加载更多", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
