/*
 * Draws one row of the channel application history: the title with its status chip, then an
 * optional group line and an optional AI reason line. The group name comes from groups, a list of
 * room id and name pairs, searched linearly for each row. items and groups are fixed at
 * construction, so a changed list needs a new instance.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.i18n.LText

/** 单条历史记录（标题 + 状态 chip + 目标群 + AI 理由）。 */
class ChannelApplyHistoryItem(
    private val items: List<ChannelApplicationOut>,
    private val groups: List<Pair<Int, String>>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
operator fun LazyItemScope.invoke(index: Int) {
            // The index comes from the lazy list and must be within items.
            val application = items[index]
                Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(application.title, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(6.dp))
                        // StatusChip gets the raw status string, so whatever value the server
                        // sends is passed on unchanged.
                        StatusChip(application.status)
                    }
                    // Only applications with a target room get the group line.
                    if (application.targetRoomId != null) {
                        // On duplicate room ids the first match wins. With no match, the raw id is
                        // shown instead. For example, id 12 missing from groups shows "群频道 · 群
                        // #12".
                        val name = groups.firstOrNull { it.first == application.targetRoomId }?.second
                        // The elvis fallback sits inside the template, so only the part after the
                        // separator switches between the group name and the raw id.
                        LText("群频道 · ${name ?: ("群 #" + application.targetRoomId)}", fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The AI line is skipped when aiReason is null, empty or only whitespace.
                    if (!application.aiReason.isNullOrBlank()) {
                        // aiReason is printed as it is, including any leading or trailing
                        // whitespace.
                        LText("AI：${application.aiReason}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 15.sp)
                    }
                }
    }
}
