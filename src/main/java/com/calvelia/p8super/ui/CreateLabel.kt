/*
 * Label of the submit button, which switches to in-progress wording while the shared creating flag
 * is set.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

@Composable
internal fun RowScope.CreateLabel(creating: MutableState<Boolean>) {
    LText(if (creating.value) "提交中…" else "提交审核", fontSize = 13.sp)
}
