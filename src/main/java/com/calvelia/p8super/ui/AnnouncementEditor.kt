/*
 * Renders the announcement text field bound to annDraft, with a hint while it is empty and a
 * character counter below it. Each edit goes through onValueChange, which writes at most 1000
 * characters back to annDraft. The counter shows len, which the caller supplies; this function
 * does not measure the draft itself.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

@Composable
internal fun AnnouncementEditor(
    len: Int,
    annDraft: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier) {
        // Typed or pasted text past 1000 characters is cut by take(1000), so annDraft never holds
        // more than 1000; for example, pasting 1200 characters into an empty field keeps the first
        // 1000.
        BasicTextField(
            value = annDraft.value,
            onValueChange = { annDraft.value = it.take(1000) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp, max = 260.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(0.3f), RoundedCornerShape(8.dp))
                .padding(10.dp),
            textStyle = TextStyle(fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface, lineHeight = 19.sp),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
        ) { it ->
            AnnouncementHintWrapper(annDraft, it)
        }
        // The counter turns to the error colour once len reaches 1000, and it tracks the draft
        // only as far as the caller derives len from annDraft.
        LText("$len/1000", modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = if (len >= 1000) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, textAlign = TextAlign.End)
    }
}
