/*
 * Renders the label of the preview toggle from a shared boolean state. Because preview.value is
 * read during composition, flipping the state elsewhere recomposes this label.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

internal class ChatScreenPreviewLabel(
    private val preview: MutableState<Boolean>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        LText(
            if (preview.value) "关闭预览" else "预览",
            color =
                if (preview.value) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            fontSize = 11.5.sp,
        )
    }
}
