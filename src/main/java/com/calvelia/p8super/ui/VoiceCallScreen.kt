/*
 * Renders a full-screen voice call view from a single VoiceUiState snapshot. Status text and the
 * button row are chosen by voice.state, and every tap is forwarded to the caller's callbacks
 * without the screen changing any state itself. VoiceCallScreen keeps the display awake while it
 * is composed, builds the avatar, name and status column, and hands each circular button to
 * RoundAction. formatDuration turns the elapsed seconds into the timer shown while connected. Most
 * buttons follow voice.busy for enablement, but the mute and speaker toggles stay enabled.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/**
 * 语音通话全屏界面：来电/呼出/连接中/通话中/结束等状态。
 * 深色背景 + 大头像 + 名称 + 状态/计时 + 圆形按钮；界面显示期间保持屏幕常亮。
 */
@Composable
fun VoiceCallScreen(
    voice: VoiceUiState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangup: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onDismissError: () -> Unit,
) {
    // 界面显示期间保持屏幕常亮，离开后恢复原值
    val view = LocalView.current
    // Keyed on Unit, so the effect runs once when the screen enters composition; the old
    // keepScreenOn value is captured before overriding, so onDispose restores whatever the view
    // had instead of forcing false.
    DisposableEffect(Unit) {
        val prev = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = prev }
    }

    // The background is applied before safeDrawingPadding, so the dark color extends under the
    // system bars while the content stays inside the safe area.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF10131A))
            .safeDrawingPadding()
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // 大头像（首字）
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF2A3550)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of peerName; for an empty name take(1) yields "",
                // which ifBlank turns into "?", and a name starting with a space also ends up as
                // "?".
                LText(
                    voice.peerName.take(1).ifBlank { "?" },
                    color = Color(0xFFCFE0FF),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(18.dp))
            // A single line with ellipsis keeps a long name from pushing the status text and
            // buttons down.
            LText(
                voice.peerName.ifBlank { "语音通话" },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // This when is used as a value with no else branch, so every VoiceState must be
            // handled here; IDLE maps to an empty string, which still renders an empty text line.
            val statusText = when (voice.state) {
                VoiceState.INCOMING -> "邀请你语音通话 · 端到端加密"
                VoiceState.OUTGOING -> "正在呼叫…"
                VoiceState.CONNECTING -> "正在连接…"
                VoiceState.CONNECTED -> formatDuration(voice.durationSec)
                VoiceState.ERROR -> "通话结束"
                VoiceState.IDLE -> ""
            }
            // The font grows to 20sp only in CONNECTED, where the text is the running mm:ss timer.
            LText(
                statusText,
                color = Color(0xFFB8BFCB),
                fontSize = if (voice.state == VoiceState.CONNECTED) 20.sp else 13.sp,
                textAlign = TextAlign.Center,
            )
            if (voice.state == VoiceState.CONNECTED) {
                Spacer(Modifier.height(4.dp))
                LText("端到端加密 · 不录音", color = Color(0xFF8B93A7), fontSize = 10.5.sp)
            }
            // The error line appears only in ERROR with a non-blank message; the ?: "" just
            // supplies a non-null String to the call.
            if (voice.state == VoiceState.ERROR && !voice.error.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                LText(
                    voice.error ?: "", color = Color(0xFFFF7A59), fontSize = 12.5.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
            }
            // A fixed gap separates the info column from the buttons, so the buttons' vertical
            // position depends on how many status lines appear above them.
            Spacer(Modifier.height(44.dp))

            // The else branch covers ERROR and IDLE, both of which offer only a close button wired
            // to onDismissError.
            when (voice.state) {
                VoiceState.INCOMING -> {
                    // 拒绝 + 接听
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Reject and accept are both disabled while voice.busy is true, so neither
                        // can be tapped while an action is pending.
                        RoundAction("拒绝", Color(0xFFE5484D), enabled = !voice.busy, onClick = onReject)
                        RoundAction("接听", Color(0xFF30A46C), enabled = !voice.busy, onClick = onAccept)
                    }
                }
                VoiceState.OUTGOING, VoiceState.CONNECTING -> {
                    // 取消（挂断）
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        RoundAction("取消", Color(0xFFE5484D), enabled = !voice.busy, onClick = onHangup)
                    }
                }
                VoiceState.CONNECTED -> {
                    // 静音 / 扬声器 / 挂断
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Unlike hangup, the mute and speaker toggles pass enabled = true
                        // regardless of busy; the blue fill marks a toggle that is currently on,
                        // and the label switches with the state.
                        RoundAction(
                            if (voice.muted) "取消静音" else "静音",
                            if (voice.muted) Color(0xFF3E63DD) else Color(0xFF2A3550),
                            enabled = true,
                            onClick = onToggleMute,
                        )
                        RoundAction(
                            if (voice.speaker) "听筒" else "免提",
                            if (voice.speaker) Color(0xFF3E63DD) else Color(0xFF2A3550),
                            enabled = true,
                            onClick = onToggleSpeaker,
                        )
                        RoundAction("挂断", Color(0xFFE5484D), enabled = !voice.busy, onClick = onHangup)
                    }
                }
                else -> {
                    // ERROR / IDLE：关闭
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        OutlinedButton(onClick = onDismissError, shape = CircleShape) {
                            LText("关闭", color = Color.White, fontSize = 13.sp, softWrap = false)
                        }
                    }
                }
            }
        }
    }
}

/** 通话页圆形动作按钮（带文字标签） */
@Composable
private fun RoundAction(label: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Zero content padding lets the label use the full 72dp width of the circle.
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = color),
            contentPadding = PaddingValues(0.dp),
            modifier = Modifier.size(72.dp),
        ) {
            // 按钮内文字标签：白色、单行
            LText(label, color = Color.White, fontSize = 12.5.sp, maxLines = 1)
        }
    }
}

/**
 * Example: 125 seconds gives m = 2 and s = 5, formatted as "02:05"; minutes never roll over into
 * hours, so 3725 seconds shows as "62:05".
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%02d:%02d".format(m, s)
}
