/*
 * Shows a post's favorite state as a label in a reader row, adding the count only when it is above
 * zero.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

/**
 * An unfavorited post with count 0 shows only the text, and with count 3 shows the text, a space
 * and 3. Favorited uses a fixed color instead of a theme color.
 */
@Composable
internal fun RowScope.PostReaderFavoriteLabel(favorited: Boolean, favoriteCount: Int) =
    LText((if (favorited) "\u2605 已收藏" else "\u2606 收藏") + if (favoriteCount > 0) " " + favoriteCount else "",
        color = if (favorited) Color(0xFFF4A261) else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp)
