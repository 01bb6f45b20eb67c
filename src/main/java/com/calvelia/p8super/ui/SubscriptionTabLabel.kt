/*
 * Shows the name of the opposite mode, coloured primary while the subscribed-only filter is on.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

// Label of the button that switches between all channels and subscribed channels only.
@Composable
internal fun RowScope.SubscriptionTabLabel(
    onlySubscribed: MutableState<Boolean>
) {
    // The text names the mode the button switches to: all channels when filtering, my
    // subscriptions otherwise.
    val text = if (isOnlySubscribed(onlySubscribed)) "全部频道" else "我的订阅"
    val fontSize = 11.5.sp
    val primary = if (isOnlySubscribed(onlySubscribed)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    LText(text, color = primary, fontSize = fontSize)
}

/**
 * Reading .value during composition makes the label recompose whenever the state changes.
 */
private fun isOnlySubscribed(onlySubscribed: MutableState<Boolean>): Boolean =
    onlySubscribed.value
