/*
 * Renders a small hint inside a lazy list item telling the user to switch tabs, but only when the
 * total count passed in is above 5.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

internal class SearchScreenTabHintContent(
    private val total: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only shown when more results exist than the combined list displays
        if (total > 5) {
            // With a total of 5 nothing is emitted. With a total of 6 the hint text appears with
            // 16dp padding on all sides, in the muted onSurfaceVariant color at 10.5sp.
            LText(
                text = "切换上方标签查看全部结果",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp
            )
        }
    }
}
