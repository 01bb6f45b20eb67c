/*
 * Shows the caller's mail list with unread markers and lets the user read or delete mail through
 * two dialogs. The caller owns the list, the unread count and the loading flag. This screen keeps
 * only two pieces of local state: the mail open in the detail dialog and the mail waiting for
 * delete confirmation. Tapping a row calls onOpen and then opens the detail dialog. From there,
 * "删除这封" hands the mail to the confirmation dialog, and onDelete is called only once the user
 * confirms.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.i18n.LText

/**
 * 站内信箱：浏览 / 已读 / 删除。点击一封邮件以弹框查看正文。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailboxScreen(
    mails: List<MailOut>,
    unread: Int,
    loading: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (MailOut) -> Unit,           // 点开一封
    onReadAll: () -> Unit,
    onDelete: (MailOut) -> Unit,         // 二次确认后删除
) {
    // Holds the mail shown in the detail dialog, and null hides it. It keeps the object captured
    // at tap time, so a changed copy in mails (for example one marked read) does not refresh an
    // open dialog.
    var detail by remember { mutableStateOf<MailOut?>(null) }
    // Holds the mail waiting for delete confirmation, and null hides that dialog. It is separate
    // from detail so the confirmation can replace the detail dialog without losing which mail to
    // delete.
    var pendingDelete by remember { mutableStateOf<MailOut?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { LText("信箱", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    TextButton(contentPadding = PaddingValues(0.dp), onClick = onBack) {
                        LText("‹ 返回", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                },
                actions = {
                    if (unread > 0) {
                        // Shown only when the caller's unread count is positive. The count is
                        // passed in, not worked out from mails, so the two can disagree until the
                        // caller refreshes.
                        TextButton(contentPadding = PaddingValues(0.dp), onClick = onReadAll) {
                            LText("全部已读", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                        }
                    }
                    TextButton(contentPadding = PaddingValues(0.dp), onClick = onRefresh) {
                        LText("刷新", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (loading && mails.isEmpty()) {
            // The spinner replaces the screen only on a first load with nothing to show. While
            // refreshing a non-empty list, the old rows stay visible with no indicator.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else if (mails.isEmpty()) {
            // Reached when the list is empty and not loading, so an empty result after loading
            // shows this text rather than a blank screen.
            Box(Modifier.fillMaxSize().padding(padding).padding(16.dp), contentAlignment = Alignment.Center) {
                LText("暂无邮件", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        } else {
            // A scrolling Column composes every row at once rather than lazily, so each mail in
            // the list is laid out on every recomposition.
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                // onOpen runs before detail is set. The caller can react to the open, for example
                // by marking the mail read, while the dialog shows the tapped instance.
                mails.forEach { m ->
                    MailRow(
                        mail = m,
                        onClick = { onOpen(m); detail = m },
                        onAction = { pendingDelete = m },
                    )
                }
            }
        }
    }

    // 邮件详情弹框：关闭 / 删除（二次确认）。
    detail?.let { m ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }) { LText("关闭") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = m; detail = null }) {
                    // Both assignments happen in one click, so the detail dialog closes and the
                    // confirmation opens together, never stacked.
                    LText("删除这封", color = MaterialTheme.colorScheme.error)
                }
            },
            title = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Uses the mail's own kindLabel when it has text, otherwise the local
                        // fallback for its kind. A blank "" label for kind "invite" shows "邀请".
                        KindChip(m.kindLabel.ifBlank { kindLabel(m.kind) }, m.kind)
                        Spacer(Modifier.width(6.dp))
                        // Turns an ISO-style timestamp such as yyyy-MM-ddTHH:mm:ss into
                        // "yyyy-MM-dd HH:mm". Taking 16 characters drops seconds and any zone
                        // suffix, and shorter strings are kept whole.
                        LText(m.createdAt.replace("T", " ").take(16),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(m.title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                }
            },
            text = {
                Text(
                    if (m.body.isBlank()) "（没有正文）" else m.body,
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface, lineHeight = 20.sp,
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    // 删除二次确认
    pendingDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { pendingDelete = null; onDelete(m) }) {
                    // pendingDelete is cleared before onDelete, so the dialog closes whatever the
                    // caller's delete does.
                    LText("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { LText("再想想") }
            },
            title = { Text("删除邮件？", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) },
            text = {
                Text(m.title, fontSize = 13.sp)
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * One list row: an unread dot, a kind chip with the time, the title, and a one-line body preview.
 * Unread mail gets a coloured dot, a heavier title weight and full title opacity.
 */
@Composable
private fun MailRow(mail: MailOut, onClick: () -> Unit, onAction: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 左侧圆点标未读
        Box(
            Modifier.padding(top = 6.dp).size(7.dp).clip(CircleShape)
                .background(if (!mail.read) MaterialTheme.colorScheme.primary else Color.Transparent),
        )
        // The dot box keeps its 7dp size even when transparent, so read and unread rows line up
        // their text at the same offset.
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all remaining width, so long titles wrap and ellipsize
        // inside it instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KindChip(mail.kindLabel.ifBlank { kindLabel(mail.kind) }, mail.kind)
                Spacer(Modifier.width(6.dp))
                LText(
                    mail.createdAt.replace("T", " ").take(16),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 9.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(
                mail.title,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = if (!mail.read) FontWeight.Medium else FontWeight.Normal,
                fontSize = 13.5.sp,
                color = if (!mail.read) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            )
            // The preview appears only for non-blank bodies. Newlines become spaces, so "a\nb"
            // shows as "a b", and 60 characters are kept before the one-line ellipsis trims
            // further if the row is narrower.
            if (mail.body.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    mail.body.replace("\n", " ").take(60),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Colours a small label by kind, with any unknown kind falling back to the last colour. The
 * background is the same colour at 18% alpha and the text is full strength, so label and fill
 * always match.
 */
@Composable
private fun KindChip(label: String, kind: String) {
    // 仅按业务类型着色
    val bg = when (kind) {
        "invite" -> Color(0xFFE879F9)
        "moderation" -> Color(0xFFFF7A59)
        "approval" -> Color(0xFF34D399)
        "report" -> Color(0xFF3EE6FF)
        else -> Color(0xFF7C6CFF)
    }
    Box(
        Modifier.clip(RoundedCornerShape(5.dp)).background(bg.copy(alpha = 0.18f))
            .padding(horizontal = 6.dp, vertical = 1.5.dp),
    ) {
        LText(label, color = bg, fontSize = 9.5.sp)
    }
}

/**
 * Fallback labels used only when a mail's own kindLabel is blank. Kinds not listed here, including
 * empty strings, map to "系统".
 */
private fun kindLabel(kind: String) = when (kind) {
    "invite" -> "邀请"
    "moderation" -> "管理"
    "approval" -> "审核"
    "report" -> "报告"
    else -> "系统"
}
