/*
 * Draws one tab's label, adding its count when that count is positive, and styles it primary and
 * semibold when the shared tab state currently holds this tab.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

internal class SearchScreenTabLabelContent(
    private val count: Int,
    private val t: SearchTab,
    private val tab: MutableState<SearchTab>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A count of 0 shows only t.label. A count of 3 shows the label, a space, then 3. Negative
        // counts also show just the label.
        LText(
            text = if (count > 0) "${t.label} $count" else t.label,
            color = if (selectedTabValue(tab) == t) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 12.sp,
            fontWeight = if (selectedTabValue(tab) == t) {
                FontWeight.SemiBold
            } else {
                FontWeight.Normal
            }
        )
    }
}
