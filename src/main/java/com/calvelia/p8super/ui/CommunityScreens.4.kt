package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

@Composable
private fun ChannelKindBadge(kind: String, subscribed: Boolean, name: String = "") {
    val tint = channelTint(kind)
    // 群频道在“群频道”标签旁直接显示群名，超过 12 字截断。
    val shownName = if (name.length > 12) name.take(12) + "…" else name
    // The name appears only for kind "group" with a non-blank name. Any other kind, or a blank
    // name, falls back to channelKindLabel and ignores name.
    val label = if (kind == "group" && name.isNotBlank()) "群频道 · $shownName" else channelKindLabel(kind)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(tint.copy(alpha = 0.18f))
                .padding(horizontal = 6.dp, vertical = 1.5.dp)
        ) {
            // One line with ellipsis, so the label can be cut again by width after the
            // 12-character truncation.
            LText(label, color = tint, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The spacer sits inside this branch, so unsubscribed badges get no trailing gap.
        if (subscribed) {
            Spacer(Modifier.width(4.dp))
            LText(
                "我的",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 9.5.sp,
            )
        }
    }
}
