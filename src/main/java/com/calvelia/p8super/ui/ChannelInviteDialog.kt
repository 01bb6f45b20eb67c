/*
 * Shows a channel invite dialog whose body depends on `invite`. When `invite` is null, it shows a
 * panel for choosing who may use the code, plus a target or a use count. When `invite` has a blank
 * token, it shows a spinner. When the token is filled, it shows the QR image, an audience caption
 * and the expiry. The selections live in remembered local state, and both generate buttons send
 * them through `onGenerate` with the same argument mapping. The dialog never changes `invite`
 * itself, so it only moves from panel to spinner to QR code when the caller passes a new value
 * after `onGenerate`.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.calvelia.p8super.data.ChannelInviteOut
import com.calvelia.p8super.i18n.LText

/**
 * 群码生成对话框。
 *
 * 自带"生成何种码"流程：未生成时先让群主选受众（谁可用）+ 指定对象/次数。
 *   friends        —— 只有好友能用
 *   user           —— 只给指定的人用
 *   group          —— 只给指定群的成员用
 *   anyone         —— 通用码，可用 maxUses 次，0=不限
 * [invite]：null=未生成（显示选项面板）；非 null 但 token 空=生成中转圈；有值=二维码。
 * [onGenerate(invite_audience, target_account_id, target_group_id, invite_max_uses)] 生成。
 * friends/groups 是 (id, 名称) 供定向选人/群。
 */
@Composable
fun ChannelInviteDialog(
    channelName: String,
    invite: ChannelInviteOut?,
    friends: List<Pair<Int, String>> = emptyList(),
    groups: List<Pair<Int, String>> = emptyList(),
    onGenerate: (audience: String, targetAccountId: Int?, targetGroupId: Int?, maxUses: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // 选择态（选项面板用）
    var audience by remember { mutableStateOf("anyone") }
    // `targetAccount` and `targetGroup` are only read when the audience matches, and switching
    // audience does not clear them. Leaving "user" for "group" and coming back keeps the earlier
    // pick selected and still enables generation.
    var targetAccount by remember { mutableStateOf<Int?>(null) }
    var targetGroup by remember { mutableStateOf<Int?>(null) }
    // Only the "anyone" audience forwards this value; every other audience sends 1 as the use
    // count.
    var maxUses by remember { mutableStateOf(0) } // anyone 用：0=不限
    // The confirm slot is the close action and calls `onDismiss`, the same callback as tapping
    // outside. The generate actions live in the dismiss slot and in the body instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { LText("关闭", color = MaterialTheme.colorScheme.onSurfaceVariant) } },
        dismissButton = {
            // 选项面板态的"生成"在下方 Column 里；这里只在二维码态按当前选择重新生成
            if (invite != null && invite.token.isNotBlank()) {
                // In the QR state the option panel is hidden, so this repeats the choice held in
                // remembered state rather than a new one. For example, audience "user" with
                // `targetAccount` 42 calls `onGenerate("user", 42, null, 1)`.
                TextButton(onClick = {
                    onGenerate(audience,
                        if (audience == "user") targetAccount else null,
                        if (audience == "group") targetGroup else null,
                        if (audience == "anyone") maxUses else 1)
                }) { LText("重新生成", color = MaterialTheme.colorScheme.primary) }
            }
        },
        title = {
            Column {
                LText("邀请进入「$channelName」", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // This subtitle is fixed text and is not computed from the invite's expiry or use
                // count.
                LText("一次性二维码 · 72 小时有效", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The null branch must come first, because the later `invite.token` check relies
                // on `invite` being smart-cast to non-null.
                when {
                    // 未生成 → 选群码类型（谁可用）
                    invite == null -> {
                        Spacer(Modifier.height(6.dp))
                        LText("谁可以用这个码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            val opts = listOf(
                                "anyone" to "谁都可以",
                                "user" to "指定一人",
                                "group" to "指定一群",
                                "friends" to "我的好友",
                            )
                            // Each chip only sets `audience`. The recomposition that follows
                            // decides which of the sub-panels below appear and how `canGen` is
                            // evaluated.
                            opts.forEach { (key, label) ->
                                val sel = audience == key
                                Box(Modifier.padding(end = 5.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                                    .clickable { audience = key }
                                    .padding(horizontal = 8.dp, vertical = 5.dp)) {
                                    LText(label, color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
                                }
                            }
                        }
                        // 通用码：可用次数（0=不限）
                        if (audience == "anyone") {
                            Spacer(Modifier.height(10.dp))
                            LText("可用次数", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                            Spacer(Modifier.height(5.dp))
                            Row(verticalAlignment = Alignment.Top) {
                                // The use count is limited to these four fixed values. The chip
                                // whose value equals `maxUses` is highlighted, so with the default
                                // 0 the unlimited chip starts selected.
                                listOf(0 to "不限", 1 to "1 次", 5 to "5 次", 20 to "20 次").forEach { (n, label) ->
                                    val sel = maxUses == n
                                    Box(Modifier.padding(end = 5.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                                        .clickable { maxUses = n }
                                        .padding(horizontal = 8.dp, vertical = 5.dp)) {
                                        LText(label, color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
                                    }
                                }
                            }
                        }
                        // 指定对象/群 选人/群
                        if (audience == "user") {
                            Spacer(Modifier.height(10.dp))
                            LText("选一个好友", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                            Spacer(Modifier.height(5.dp))
                            if (friends.isEmpty()) LText("你还没有好友", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            else Column {
                                // Only the first six friends are listed, so a friend further down
                                // the list cannot be picked here. Selection is matched on account
                                // id, not on the label.
                                friends.take(6).forEach { (aid, label) ->
                                    val sel = targetAccount != null && aid == targetAccount
                                    Row(Modifier.fillMaxWidth().clickable { targetAccount = aid }.padding(vertical = 5.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        LText(if (sel) "●" else "○", color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                        Spacer(Modifier.width(7.dp))
                                        LText(label, fontSize = 12.5.sp)
                                    }
                                }
                            }
                        }
                        // This mirrors the friend picker: six groups at most, matched by group id
                        // and stored in `targetGroup`.
                        if (audience == "group") {
                            Spacer(Modifier.height(10.dp))
                            LText("选一个群", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                            Spacer(Modifier.height(5.dp))
                            if (groups.isEmpty()) LText("你还没有加入群", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            else Column {
                                groups.take(6).forEach { (gid, label) ->
                                    val sel = targetGroup != null && gid == targetGroup
                                    Row(Modifier.fillMaxWidth().clickable { targetGroup = gid }.padding(vertical = 5.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        LText(if (sel) "●" else "○", color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                        Spacer(Modifier.width(7.dp))
                                        LText(label, fontSize = 12.5.sp)
                                    }
                                }
                            }
                        }
                        // "friends" needs no extra pick, so `canGen` stays true and the call
                        // passes no target ids.
                        if (audience == "friends") {
                            Spacer(Modifier.height(8.dp))
                            LText("只有你的好友能兑换这个码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        // The generate button below is disabled for "user" or "group" until a row
                        // in the matching list has been tapped. If that list is empty, it can
                        // never be enabled.
                        Spacer(Modifier.height(10.dp))
                        // 指定人/群时须先选中目标才能生成
                        val canGen = when (audience) { "user" -> targetAccount != null; "group" -> targetGroup != null; else -> true }
                        // The arguments are mapped the same way as in the regenerate button. For
                        // example, "anyone" with 20 uses sends `("anyone", null, null, 20)`, while
                        // "friends" sends `("friends", null, null, 1)`.
                        TextButton(
                            onClick = { onGenerate(audience,
                                if (audience == "user") targetAccount else null,
                                if (audience == "group") targetGroup else null,
                                if (audience == "anyone") maxUses else 1) },
                            enabled = canGen,
                        ) { LText("生成邀请码", color = MaterialTheme.colorScheme.primary) }
                    }
                    // 生成中 → 转圈
                    invite.token.isBlank() -> { Spacer(Modifier.height(24.dp)); CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }
                    else -> {
                        // The QR image sits on a fixed white background with 12 dp of padding, so
                        // it keeps a light margin even when the dialog surface uses a dark theme
                        // colour.
                        Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White)
                            .padding(12.dp)) {
                            // The invite's `deepLink` and a 200 dp size are handed to `QrImage`,
                            // so the scanned content is whatever link the caller's invite carries.
                            QrImage(invite.deepLink, 200.dp)
                        }
                        Spacer(Modifier.height(10.dp))
                        LText("让对方用 P8Super 扫这个码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                        Spacer(Modifier.height(2.dp))
                        // 按受众提示（定向码 vs 通用码次数）
                        val aud = when (invite.audience) {
                            "friends" -> "定向码 · 只给你的好友"
                            "user" -> "定向码 · 只给指定的人"
                            "group" -> "定向码 · 只给指定群的成员"
                            else -> if (invite.maxUses == 0) "通用码 · 次数不限" else "通用码 · 限 ${invite.maxUses} 次"
                        }
                        // The caption is chosen from `invite.audience` as returned to the caller,
                        // not from the local selection. Any audience other than the three named
                        // ones falls into the generic-code text, where a `maxUses` of 0 reads as
                        // unlimited and 5 reads as limited to 5 uses.
                        LText(aud, color = MaterialTheme.colorScheme.primary, fontSize = 10.5.sp)
                        // The expiry string has "T" replaced with a space and is cut to its first
                        // 16 characters. For an ISO-style timestamp this leaves the date plus
                        // hours and minutes and drops the seconds and zone. A string shorter than
                        // 16 characters is shown whole.
                        LText("过期时间：${invite.expiresAt.replace("T", " ").take(16)}", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 10.sp)
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
