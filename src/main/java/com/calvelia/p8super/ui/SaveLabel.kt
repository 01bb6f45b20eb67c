/*
 * Reads saving.value during composition, so the label recomposes when saveImage or another writer
 * changes the flag. The text is drawn white at 12sp through LText.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/** 保存按钮文字：内部根据 saving 决定显示"保存中…"还是"保存到相册"。 */
@Composable
fun RowScope.saveLabel(saving: MutableState<Boolean>) {
            val txt = if (saving.value) "保存中…" else "保存到相册"
            LText(txt, color = Color.White, fontSize = 12.sp)
}
