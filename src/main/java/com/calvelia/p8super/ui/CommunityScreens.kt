package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.i18n.LText
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is read once when this file's top-level values are initialised, so a later system zone
 * change is not picked up.
 */
private val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    .withZone(ZoneId.systemDefault())

@Composable
fun CommunityScreen(
    channels: List<ChannelOut>, subscribedOnly: Boolean, error: String?,
    onOpen: (ChannelOut) -> Unit, onOpenAssistant: () -> Unit, onApplyChannel: () -> Unit,
    onRefresh: () -> Unit = {}, onManage: () -> Unit = {},
    pinnedRoomIds: Set<Int> = emptySet(), onSelect: (ChannelOut) -> Unit = {},
) {
    // Plain remember, so the filter resets to off when the activity is recreated.
    var filterOn by remember { mutableStateOf(false) }
    // Recomputed whenever channels, pinnedRoomIds or filterOn change; pinned rooms stay visible
    // under the filter even when not subscribed.
    val shown = remember(channels, pinnedRoomIds, filterOn) {
        if (filterOn) channels.filter { it.subscribed || it.roomId in pinnedRoomIds } else channels
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Orbit8Mark(Modifier.size(30.dp), true)
            Spacer(Modifier.width(10.dp))
            Column {
                LText("社区", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                LText("人与 AI 的公共空间", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            Spacer(Modifier.weight(1f))
            AssistantChip(onOpenAssistant)
            // An empty channel list counts as loading only in subscribedOnly mode; otherwise it
            // means there are no channels.
            if (subscribedOnly && channels.isEmpty()) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(Modifier.size(14.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 1.8.dp)
            }
        }
        Row(
            Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = { filterOn = !filterOn }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                Text(if (filterOn) "全部频道" else "只看已订阅", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            TextButton(onClick = onRefresh, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                Text("刷新频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            TextButton(onClick = onManage, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                Text("管理频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            TextButton(onClick = onApplyChannel, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                Text("申请频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        // The error is shown above the list and does not replace it.
        if (error != null) LText(error, modifier = Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
        // With subscribedOnly an empty list is treated as still loading (the header shows a
        // spinner), so the placeholder is skipped and an empty LazyColumn is drawn instead.
        if (shown.isEmpty() && !subscribedOnly) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With the filter on, empty means nothing subscribed or pinned, not that no
                // channels exist.
                LText(if (filterOn) "还没有订阅频道" else "暂无频道", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys are roomIds, so two channels with the same roomId in shown make LazyColumn
                // throw; keys also keep each row's state attached to its room when the list
                // reorders.
                items(shown.size, key = { shown[it].roomId }) { i ->
                    CommunityChannelRow(shown[i], onOpen, onSelect)
                }
            }
        }
    }
}
