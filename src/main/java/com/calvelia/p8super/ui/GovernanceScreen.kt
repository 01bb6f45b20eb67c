/*
 * Renders a screen listing the service AI's review records and the user's appeals, and lets the
 * user appeal a record through a dialog. GovernanceScreen keeps only one piece of local state, the
 * record being appealed. The caller supplies the lists, the loading flag and the error, and
 * refresh and submit go back out through callbacks. Tapping the appeal link on a LedgerCard sets
 * that record, which opens the AlertDialog, and submitting or cancelling clears it. LedgerCard and
 * AppealCard share one card style, and both format timestamps through shortTime.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.AppealItem
import com.calvelia.p8super.data.LedgerItem
import com.calvelia.p8super.i18n.LText

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 治理中心：服务AI 的送审 + 处置。
 * 只读 + 申诉：看得到服务AI 做了什么、为什么；判错了就申诉。
 */
@Composable
fun GovernanceScreen(
    items: List<LedgerItem>,
    appeals: List<AppealItem>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onAppeal: (LedgerItem, statement: String) -> Unit
) {
    // The dialog is shown exactly while this is non-null; the card's appeal link sets it, and
    // confirm, cancel and dismiss all reset it to null.
    var appealTarget by remember { mutableStateOf<LedgerItem?>(null) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { P8Icon(P8Icons.Back, tint = MaterialTheme.colorScheme.primary) }
            Column(Modifier.weight(1f)) {
                LText("治理中心", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                LText(
                    "服务AI 的审查记录 · 可申诉", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp
                )
            }
            TextButton(onClick = onRefresh) { LText("刷新", color = MaterialTheme.colorScheme.primary) }
        }

        // The spinner replaces the list only when nothing has loaded yet; a refresh with records
        // already present keeps the list visible and shows no progress indicator.
        if (loading && items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else {
            // The error is drawn above the list rather than instead of it, so earlier records stay
            // visible alongside the message.
            if (error != null) {
                LText(
                    error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                item { GovSectionTitle("审查记录") }
                // An empty list adds a hint row here, and items(0) below then adds nothing, so the
                // section never appears blank.
                if (items.isEmpty()) {
                    item { GovEmptyHint("暂无记录") }
                }
                // Keys must be unique across the whole LazyColumn. Ledger items use their raw id,
                // and appeal keys get the "ap" prefix so they stay distinct from ledger keys.
                items(items.size, key = { items[it].id }) { i ->
                    LedgerCard(items[i]) { appealTarget = items[i] }
                }
                // 申诉记录
                item { GovSectionTitle("申诉记录") }
                if (appeals.isEmpty()) {
                    item { GovEmptyHint("还没有申诉") }
                }
                items(appeals.size, key = { "ap" + appeals[it].id }) { i ->
                    AppealCard(appeals[i])
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }

        // Because remember is keyed on target.id, the typed statement resets whenever a different
        // record is chosen, so opening the dialog for another entry starts with an empty field.
        appealTarget?.let { target ->
            var statement by remember(target.id) { mutableStateOf("") }
            // Confirm stays disabled until the trimmed text has at least 4 characters, so "  ab  "
            // (2 after trimming) cannot be sent. The trimmed text is passed to onAppeal, and the
            // dialog closes at once without waiting for any result.
            AlertDialog(
                onDismissRequest = { appealTarget = null },
                title = { LText("申诉", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                text = {
                    Column {
                        // This shows the original ruling's reason so the user can see what they
                        // are appealing against.
                        LText(
                            "原裁定：${target.reason}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.5.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        // An edit that would push the text past 500 characters is dropped whole
                        // rather than cut down, so pasting 600 characters into an empty field
                        // leaves it empty.
                        OutlinedTextField(
                            value = statement,
                            onValueChange = { if (it.length <= 500) statement = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { LText("申诉理由（至少 4 个字）") },
                            minLines = 3
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            onAppeal(target, statement.trim())
                            appealTarget = null
                        },
                        enabled = statement.trim().length >= 4
                    ) { LText("提交申诉") }
                },
                dismissButton = { TextButton(onClick = { appealTarget = null }) { LText("取消") } },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}

@Composable
internal fun LedgerCard(item: LedgerItem, onAppeal: () -> Unit) {
    // Verdict codes map to colours: "reject" is red, "approve" and "overturn" are green, and any
    // other code, including unknown ones, is grey.
    val verdictColor = when (item.verdict) {
        "reject" -> Color(0xFFF87171)
        "approve", "overturn" -> Color(0xFF34D399)
        else -> Color(0xFF94A3B8)
    }
    // Order matters here. The first padding leaves a gap between cards outside the rounded
    // background, and the second insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 14.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LText(
                item.actionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            LText(
                item.verdictLabel, color = verdictColor, fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // This weighted spacer takes up the leftover width and pushes the timestamp to the
            // right edge.
            Spacer(Modifier.weight(1f))
            LText(
                shortTime(item.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp
            )
        }
        Spacer(Modifier.height(4.dp))
        // A blank reason shows a placeholder so the card body never renders empty.
        LText(
            item.reason.ifBlank { "（无理由）" }, color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp
        )
        // The appeal link is shown only when the record can be appealed. Otherwise a non-blank
        // appealStatus shows the existing appeal's state, and if neither holds no footer appears.
        if (item.canAppeal) {
            Spacer(Modifier.height(6.dp))
            LText(
                "对结果有异议，可申诉", color = MaterialTheme.colorScheme.primary,
                fontSize = 11.5.sp, modifier = Modifier.clickable { onAppeal() }
            )
        } else if (!item.appealStatus.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            LText(
                "已申诉 · ${appealLabel(item.appealStatus)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
            )
        }
    }
}

@Composable
internal fun AppealCard(item: AppealItem) {
    // "overturned" is green and "upheld" is red, and the grey fallback covers "pending" as well as
    // any other status.
    val stateColor = when (item.status) {
        "overturned" -> Color(0xFF34D399)
        "upheld" -> Color(0xFFF87171)
        else -> Color(0xFF94A3B8)   // pending
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 14.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LText(
                "申诉 #${item.id}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            LText(
                item.statusLabel, color = stateColor, fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.weight(1f))
            LText(
                shortTime(item.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp
            )
        }
        Spacer(Modifier.height(4.dp))
        LText(item.statement, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp)
        // The outcome line appears only when outcomeReason is non-null and not blank.
        item.outcomeReason?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(4.dp))
            LText(
                "结果：$it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp
            )
        }
    }
}

@Composable
private fun GovSectionTitle(label: String) {
    // This draws a section heading in the primary colour, used to separate the records list from
    // the appeals list.
    LText(label, color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
}

@Composable
private fun GovEmptyHint(text: String) {
    // This draws the muted placeholder row used when a section has no entries.
    LText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/**
 * Known status codes map to display text, and any other code is returned unchanged, so "x" shows
 * as "x".
 */
private fun appealLabel(s: String) = when (s) {
    "pending" -> "复核中"
    "overturned" -> "已通过"
    "upheld" -> "未通过"
    else -> s
}

/**
 * This parses the value as an ISO-8601 instant and formats it in the device's default zone as
 * month-day and hour:minute, with no year. For example, 13:05 UTC on a device set to UTC+8 shows
 * 21:05. Any parse or format failure is caught and yields "", which leaves the time slot blank.
 */
private fun shortTime(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
}.getOrDefault("")
