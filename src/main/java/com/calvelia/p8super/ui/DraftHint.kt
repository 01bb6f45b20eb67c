/*
 * Wraps the input field's content and shows a faded hint before it whenever the draft is empty.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

@Composable
internal fun DraftHint(draft: MutableState<String>, content: @Composable () -> Unit) {
    // Placeholder shown over the empty input field
    if (draft.value.isEmpty()) {
        LText(
            "支持 Markdown 和公式…",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            fontSize = 13.sp,
        )
    }
    // The content is composed either way; the hint goes away once the draft holds any character,
    // even a space, because the check is isEmpty and not isBlank.
    content()
}
