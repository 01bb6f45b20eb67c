/*
 * Renders one comment as a compact block: a header row with the author and the formatted creation
 * time, an optional delete button, the body text, and then a faint divider. The caller performs
 * the deletion through onDelete; this composable only decides whether to offer it, using the
 * comment's deleted and canDelete flags.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.i18n.LText

@Composable
internal fun CommentItem(c: CommentOut, onDelete: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // An author name that is empty or only whitespace falls back to a fixed label, so the
            // header never starts blank.
            LText(
                c.authorName.ifBlank { "成员" },
                fontSize = 11.5.sp,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(8.dp))
            LText(fmtDate(c.createdAt), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
            // The weighted spacer takes all remaining width and pushes the delete button to the
            // row's right edge.
            Spacer(Modifier.weight(1f))
            // Delete action only for comments the user may remove and that are still present
            if (!c.deleted && c.canDelete) {
                // Zero vertical padding keeps the button from making the header taller than its
                // text.
                TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                    LText("删除", fontSize = 10.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // A deleted comment keeps its place in the list but shows fixed placeholder text, dimmed
        // to 60% alpha, instead of its body.
        LText(
            if (c.deleted) "评论已删除" else c.body,
            Modifier.padding(top = 3.dp),
            color = if (c.deleted) MaterialTheme.colorScheme.onSurfaceVariant.copy(
                alpha = 0.6f
            ) else MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
    // The divider sits outside the padded Column, so it spans the caller's full width under each
    // item.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
}
