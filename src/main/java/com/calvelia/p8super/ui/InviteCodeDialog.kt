/*
 * Shows a dialog where the user pastes an invite code or link, pulls a token out of it, and passes
 * that token to a caller-supplied submit function. The confirm button runs parseInviteToken on the
 * text: a null result shows an inline error, otherwise busy is set and onSubmit gets a callback
 * that clears busy, then either closes the dialog or shows the returned error. While busy, dismiss
 * requests are ignored. parseInviteToken tries TokenParser.extract first and falls back to a
 * pattern match.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.TokenParser
import com.calvelia.p8super.i18n.LText

/**
 * 移动端「邀请码登录」对话框。
 *
 * 说明：
 * - 只接受手动粘贴（TextField 自带系统粘贴）
 * - 接受：纯邀请码 / p8s2c_ 邀请码 / 邀请链接，由 parseInviteToken 提取
 * - 提交回调返回 (成功, 错误信息)；成功则关闭对话框，失败则在框内显示错误
 */
@Composable
fun InviteCodeDialog(
    onDismiss: () -> Unit,
    /** 提交解析后的 token；回调 (success, errorMessage) */
    onSubmit: (token: String, callback: (success: Boolean, error: String) -> Unit) -> Unit,
) {
    // Editing the field also clears error, so a stale message disappears as soon as the input
    // changes.
    var raw by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays true from submission until the onSubmit callback runs; it disables the confirm button
    // and blocks both dismiss paths, so a pending submit can't be sent twice or dismissed.
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { LText("邀请码登录", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                LText(
                    "粘贴邀请码，或邀请链接（会自动识别其中的 t= 参数）",
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = raw,
                    onValueChange = { raw = it; error = null },
                    label = { LText("邀请码或链接") },
                    placeholder = { LText("p8s2c_… 或 https://…/s2-login?t=p8s2c_…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error != null) {
                    Spacer(Modifier.height(6.dp))
                    // The fallback is needed because error is a delegated property, which the null
                    // check above cannot smart-cast.
                    LText(error ?: "", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = raw.isNotBlank() && !busy,
                onClick = {
                    val parsed = parseInviteToken(raw)
                    if (parsed == null) {
                        error = "无效的邀请码或邀请链接"
                        return@TextButton
                    }
                    busy = true
                    onSubmit(parsed) { ok, err ->
                        busy = false
                        // A blank error from the caller is replaced by a generic message, so a
                        // failed submit always shows text.
                        if (ok) onDismiss() else error = err.ifBlank { "加入失败，请检查邀请码是否有效/过期" }
                    }
                },
            ) { LText(if (busy) "加入中…" else "加入", fontSize = 13.sp) }
        },
        dismissButton = { TextButton(onClick = { if (!busy) onDismiss() }) { LText("取消") } },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * 从输入提取邀请 token：
 * - 优先用 TokenParser.extract
 * - 兜底：匹配输入中的 p8s2c_ 邀请码
 */
fun parseInviteToken(raw: String): String? {
    // Trims whitespace, then strips surrounding quotes and spaces, e.g. "  'p8s2c_abc12345' "
    // becomes p8s2c_abc12345.
    val s = raw.trim().trim('"', '\'', ' ')
    if (s.isEmpty()) return null
    TokenParser.extract(s)?.let { return it }
    // 兜底：p8s2c_ 邀请码
    Regex("""p8s2c_[A-Za-z0-9_\-]{8,}""").find(s)?.let { return it.value }
    // Reached when the pattern also fails; it needs at least 8 characters after p8s2c_, so
    // p8s2c_abc1234 (7) yields null.
    return null
}
