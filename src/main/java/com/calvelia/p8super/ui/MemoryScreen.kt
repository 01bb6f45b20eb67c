/*
 * Shows the memory items for one role and lets the user confirm or forget each one. When the list
 * is empty, a centred hint for loading, error or no items replaces it. Otherwise items are grouped
 * by kind in a fixed order, and each row shows a strength bar. Confirm goes straight to the
 * caller, but forget only stages the item in local state; the caller's delete runs only after the
 * user confirms in a dialog. The screen never changes the list itself, so the caller owns all data
 * state.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.i18n.LText

/** 记忆归档页：看到 ta 记住的东西、确认 / 删除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoryScreen(
    roleName: String,
    items: List<MemoryItemOut>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onConfirm: (MemoryItemOut) -> Unit,
    onDelete: (MemoryItemOut) -> Unit,
) {
    // Holds the item waiting for forget confirmation; the dialog shows whenever this is non-null.
    // Because it uses remember and not rememberSaveable, it is lost on configuration change.
    var pendingDelete by remember { mutableStateOf<MemoryItemOut?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("${roleName}记住的事", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text("${items.size} 条 · 越确认越不会忘", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                    }
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("‹", color = MaterialTheme.colorScheme.primary, fontSize = 22.sp) } },
                actions = { TextButton(onClick = onRefresh) { Text("刷新", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Loading and error hints only replace the list when it is empty, so a refresh over
            // existing items keeps them visible, and an error that arrives while items exist is
            // not shown anywhere.
            when {
                loading && items.isEmpty() -> CenterHint("加载中…")
                error != null && items.isEmpty() -> CenterHint(error)
                items.isEmpty() -> CenterHint("它还没记住什么。\n多用一阵，闲时它会自己复盘总结。")
                else -> {
                    // Kinds missing from KIND_ORDER get index -1 and sort ahead of all known
                    // kinds; sortedBy is stable, so they keep first-seen order. Example: kinds
                    // fact, x, behavior come out as x (-1), behavior (0), fact (3).
                    val grouped = items.groupBy { it.kind }.toList().sortedBy { KIND_ORDER.indexOf(it.first) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        grouped.forEach { (kind, list) ->
                            item(key = "h_$kind") {
                                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(kindEmoji(kind), fontSize = 12.sp)
                                    Spacer(Modifier.width(6.dp))
                                    Text(kindLabel(kind), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, letterSpacing = 1.2.sp, fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.width(8.dp))
                                    Text("${list.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                                }
                            }
                            // Rows are keyed by item id, so a duplicate id anywhere in the list
                            // breaks key uniqueness; stable keys keep each row tied to its item
                            // when the list changes.
                            items(list.size, key = { list[it].id }) { idx ->
                                val item = list[idx]
                                MemoryRow(
                                    out = item,
                                    onConfirm = { onConfirm(item) },
                                    onDelete = { pendingDelete = item },
                                )
                            }
                        }
                        // Trailing gap so the last card does not sit flush against the bottom
                        // edge.
                        item { Spacer(Modifier.height(12.dp)) }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold so it overlays the whole screen. Confirm calls onDelete
    // before clearing the staged item, while dismiss and cancel clear it without deleting.
    pendingDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton(onClick = { onDelete(m); pendingDelete = null }) { Text("忘掉", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("算了", color = MaterialTheme.colorScheme.onSurfaceVariant) } },
            title = { Text("真的忘掉吗？", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp) },
            text = { LText(m.content, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp) },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * Sets the group order on screen; a kind listed here but absent from the items simply produces no
 * group.
 */
private val KIND_ORDER = listOf("behavior", "preference", "habit", "fact", "goal")

@Composable
private fun MemoryRow(out: MemoryItemOut, onConfirm: () -> Unit, onDelete: () -> Unit) {
    // Strength is clamped to 0..1 before any use, and below 0.45 the row is drawn as weak: muted
    // text and a faded error-coloured bar.
    val eff = out.effective.coerceIn(0f, 1f)
    val low = eff < 0.45f
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        LText(out.content, color = if (low) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                // Fill width has a 4% floor, so an item at 0 strength still shows a visible sliver
                // instead of an empty track.
                Box(Modifier.fillMaxWidth(eff.coerceAtLeast(0.04f)).height(3.dp).clip(RoundedCornerShape(2.dp)).background(if (low) MaterialTheme.colorScheme.error.copy(alpha = 0.6f) else MaterialTheme.colorScheme.primary))
            }
            Spacer(Modifier.width(8.dp))
            // The percentage is rounded for display only, so 0.449 reads as 45% yet still counts
            // as weak because the threshold test uses the unrounded value.
            LText("%.0f%%".format(eff * 100), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            if (out.verified) {
                Spacer(Modifier.width(6.dp)); LText("已确认", color = MaterialTheme.colorScheme.primary, fontSize = 9.5.sp)
            }
        }
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Confirmed items lose this button and show the confirmed label above instead.
            if (!out.verified) TextButton(onClick = onConfirm, modifier = Modifier.height(28.dp)) { Text("是这样", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp) }
            // Weighted spacer keeps the forget button at the right edge whether or not the confirm
            // button is present.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDelete, modifier = Modifier.height(28.dp)) { Text("忘掉", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
        }
    }
}

@Composable
private fun CenterHint(text: String) {
    // Fills the space it is given and centres the padded text, so multi-line hints stay in the
    // middle of the screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.padding(horizontal = 40.dp))
    }
}

/**
 * Unknown kinds show their raw key as the label, matching how they still get their own group.
 */
private fun kindLabel(k: String) = when (k) { "behavior" -> "行为"; "preference" -> "偏好"; "habit" -> "习惯"; "fact" -> "事实"; "goal" -> "目标"; else -> k }
/**
 * Unknown kinds get a plain dot as their marker.
 */
private fun kindEmoji(k: String) = when (k) { "behavior" -> "📊"; "preference" -> "💡"; "habit" -> "🔁"; "fact" -> "📌"; "goal" -> "🎯"; else -> "·" }
