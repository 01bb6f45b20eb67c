/*
 * Composable body for writing a post draft: a notice above a fixed-size text field. The caller
 * owns draftState, and every keystroke writes the new text straight back into it, so the caller
 * reads the finished draft from that same state. PostListDraftDecoration is given the same state,
 * so it sees each edit as it is typed.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

internal class PostListDraftContent(
    private val draftState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Small, muted notice that a post is reviewed before others can see it, and that the
            // author is told by email if it is rejected.
            LText(
                zh = "发布前会先由频道管家审核。通过后其他人才能看到；\n没通过的只有你自己看得见，并会收到一条邮箱说明原因。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(10.dp))
            // The height is fixed at 180dp, so a long draft scrolls inside the field rather than
            // making the column taller. Because background comes before padding, the tint fills
            // the whole rounded box and the text sits 10dp inside it.
            BasicTextField(
                value = draftState.value,
                onValueChange = { draftState.value = it },
                modifier = Modifier.fillMaxWidth().height(180.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = PostListDraftDecoration(draftState)
            )
        }
    }
}
