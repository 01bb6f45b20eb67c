/*
 * Shows one of two texts in a reader row, chosen by whether the post is pinned.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

/**
 * Both texts use the primary color; only the wording depends on pinned.
 */
@Composable
internal fun RowScope.PostReaderPinnedLabel(pinned: Boolean) =
    LText(if (pinned) "\u53D6消置顶" else "\u7F6E顶", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
