/*
 * Subscribe button label: it shows the subscribed state in a muted colour and the subscribe action
 * in the primary colour.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

@Composable
internal fun RowScope.SubscribedLabel(sub: Boolean) {
    LText(if (sub) "已订阅" else "订阅", color = if (sub) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}
