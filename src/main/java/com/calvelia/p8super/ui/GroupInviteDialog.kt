/*
 * Shows a group invitation dialog whose countdown is recomputed each second from the invite's
 * expiry time, capped at 30 seconds. A coroutine keyed by the invite id polls remainingSeconds and
 * writes the result into remembered state. That state drives the countdown label and enables or
 * disables the accept button. The coroutine calls onTimeout when the count reaches zero.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.i18n.LText

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * 群聊邀请弹窗：
 * - 最多 30 秒倒计时，到期调用 [onTimeout]
 * - 用户可接受（[onAccept]）
 * - 用户可拒绝（[onReject]）
 *
 * 本组件只负责 UI + 计时。
 */
@Composable
fun GroupInviteDialog(
    invite: GroupInvitationOut,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onTimeout: () -> Unit,
) {
    // 以 invitation.id 为 key：切换邀请时 remember 重置
    var remaining by remember(invite.id) { mutableIntStateOf(remainingSeconds(invite.expiresAt)) }
    // The loop restarts when invite.id changes and is cancelled when the dialog leaves
    // composition; after calling onTimeout it returns, so each run fires the timeout once.
    LaunchedEffect(invite.id) {
        while (true) {
            // Reading the clock on each pass, rather than decrementing, keeps the count right even
            // when a delay runs late.
            val left = remainingSeconds(invite.expiresAt)
            remaining = left
            if (left <= 0) {
                onTimeout()
                return@LaunchedEffect
            }
            delay(1000)
        }
    }

    // Tapping outside the dialog or pressing back calls onReject, just like the reject button.
    AlertDialog(
        onDismissRequest = onReject,
        title = { LText("群聊邀请") },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                LText(
                    "${invite.inviter.ifBlank { "群成员" }} 邀请你加入「${invite.groupName.ifBlank { "群聊" }}」",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                LText(
                    "邀请 ${remaining.coerceAtLeast(0)} 秒后过期",
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 11.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onAccept,
                enabled = remaining > 0,
            ) { LText("接受") }
        },
        dismissButton = {
            TextButton(onClick = onReject) { LText("拒绝") }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** 根据 expires_at（ISO8601）计算剩余秒数，解析失败返回 0（立即触发 timeout） */
private fun remainingSeconds(expiresAt: String): Int = try {
    // A time 45 seconds ahead gives 45, which is capped to 30; a time already past gives a
    // negative number, which is clamped to 0.
    val end = Instant.parse(expiresAt)
    val now = Instant.now()
    val secs = end.epochSecond - now.epochSecond
    secs.coerceIn(0, 30).toInt()
} catch (e: Throwable) {
    // If parsing fails, the result is 0, which disables accept and makes the effect call onTimeout
    // on its first pass.
    0
}
