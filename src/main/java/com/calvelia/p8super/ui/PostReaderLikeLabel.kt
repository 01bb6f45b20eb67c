/*
 * Shows a post's like state and count as a label in a reader row.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

/**
 * Unlike the favorite label, the count always shows, even 0. Liked switches the symbol and uses
 * the error color.
 */
@Composable
internal fun RowScope.PostReaderLikeLabel(liked: Boolean, likeCount: Int) =
    LText((if (liked) "\u2665 " else "\u2661 ") + likeCount,
        color = if (liked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp)
