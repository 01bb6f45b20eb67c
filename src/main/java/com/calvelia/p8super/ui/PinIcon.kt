/*
 * Draws a 17 dp push-pin icon whose style, description and tint all follow the channel's pinned
 * flag.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvelia.p8super.data.ChannelOut

@Composable
internal fun PinIcon(
    ch: ChannelOut
) {
    val icon = if (ch.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin
    // The description names the action a tap would take: unpin when pinned, pin the channel
    // otherwise.
    val contentDescription = if (ch.pinned) "取消置顶" else "置顶频道"
    // Unpinned pins use onSurfaceVariant at 55% alpha, so pinned ones stand out in primary.
    val tint = if (ch.pinned) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier.size(17.dp),
        tint = tint
    )
}
