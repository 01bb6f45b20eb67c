/*
 * Draws a dimmed hint while annDraft is exactly empty, then always draws the field through tf; a
 * draft of only spaces hides the hint.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

@Composable
internal fun AnnouncementHintWrapper(
    annDraft: MutableState<String>,
    tf: @Composable () -> Unit,
) {
    if (annDraft.value.isEmpty()) {
        LText("写群公告（最多 1000 字，成员可在群聊顶部看到）", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.6f), fontSize = 12.5.sp)
    }
    tf()
}
