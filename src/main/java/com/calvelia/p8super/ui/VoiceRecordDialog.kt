/*
 * Records a voice message in a dialog and formats its duration as minutes and seconds. Recording
 * starts once when the dialog enters composition. A one-second ticker keyed on isRunning counts
 * elapsed and ends the recording at 60 seconds, which is the same path the Done button takes.
 * finishAndSend stops the recorder and either hands the file and seconds to onSend or shows an
 * error. Cancel, or leaving composition while still recording, cancels the recorder instead.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText
import com.calvelia.p8super.util.VoiceMessageRecorder
import java.io.File
import kotlinx.coroutines.delay

/** 语音消息录音弹层。
 *  自动开始录音，最长 60 秒；
 *  点"完成"或达到上限即结束并把本地文件交给 [onSend]；"取消"丢弃录音并关闭。 */
@Composable
fun VoiceRecordDialog(
    onDismiss: () -> Unit,
    onSend: (File, Int) -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps one recorder across recompositions, so the recording in progress is not lost
    // when state changes.
    val recorder = remember { VoiceMessageRecorder(ctx) }
    var started by remember { mutableStateOf(false) }
    var isRunning by remember { mutableStateOf(false) }
    // Seconds are counted from the ticker's ticks, not read from the recorder.
    var elapsed by remember { mutableStateOf(0) }
    var finished by remember { mutableStateOf(false) }
    var fail by remember { mutableStateOf<String?>(null) }

    fun finishAndSend() {
        // Without this guard, a Done tap and the 60-second auto-finish could both call stop and
        // onSend.
        if (finished) return // 防重复
        finished = true
        isRunning = false
        // A null file means the recording failed; fail then replaces the timer view and swaps Done
        // for Close.
        val file = recorder.stop()
        if (file == null) {
            fail = "录音失败，请检查麦克风权限后重试"
        } else {
            // A Done tap before the first tick reports 1 second rather than 0.
            onSend(file, elapsed.coerceAtLeast(1))
        }
    }

    // 进入即开始录音
    LaunchedEffect(Unit) {
        if (!started) {
            started = true
            val ok = recorder.start()
            // When start fails, isRunning stays false, so the ticker never loops and no time is
            // counted.
            if (ok) isRunning = true else fail = "麦克风被占用或不可用，无法开始录音"
        }
    }
    // 计时 + 达到上限自动结束
    LaunchedEffect(isRunning) {
        // The effect restarts whenever isRunning changes, so turning it false cancels the running
        // ticker.
        if (!isRunning) return@LaunchedEffect
        while (isRunning) {
            delay(1000)
            // isRunning can turn false during the delay, before this coroutine is cancelled;
            // without this check a second would be added after Done or Cancel.
            if (!isRunning) break
            // For example, the tick that moves 59 to 60 triggers the automatic finish.
            elapsed++
            if (elapsed >= 60) {
                finishAndSend()
                return@LaunchedEffect
            }
        }
    }
    // 弹层离开组合且未完成 → 丢弃正在进行的录音
    DisposableEffect(Unit) {
        // After Done or an auto-finish, stop has already run, so cancel is skipped.
        onDispose { if (!finished && isRunning) recorder.cancel() }
    }

    val bg = MaterialTheme.colorScheme.surface
    AlertDialog(
        onDismissRequest = { /* 录音中不允许点外部关闭，需点完成/取消 */ },
        confirmButton = {
            if (fail == null) {
                TextButton(onClick = { finishAndSend() }) { LText("完成") }
            } else {
                TextButton(onClick = onDismiss) { LText("关闭") }
            }
        },
        dismissButton = {
            TextButton(onClick = { recorder.cancel(); isRunning = false; finished = true; onDismiss() }) { LText("取消") }
        },
        title = { LText("按住说话") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                fail?.let { LText(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
                if (fail == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.size(8.dp))
                        LText("正在录音…", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    }
                    LText(formatVoiceDuration(elapsed), color = MaterialTheme.colorScheme.primary, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                    LText("最长 60 秒，停止后自动发送", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // 录音指示条（透明度按秒循环变化）
                    Row(modifier = Modifier.fillMaxWidth().height(3.dp).padding(horizontal = 24.dp), verticalAlignment = Alignment.Top) {
                        // elapsed % 3 cycles 0, 1, 2, giving alpha 0.25, 0.45, 0.65 across
                        // successive seconds.
                        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(MaterialTheme.colorScheme.error.copy(alpha = 0.25f + (elapsed % 3) * 0.2f)))
                    }
                }
            }
        },
        containerColor = bg,
    )
}

fun formatVoiceDuration(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    // Negative input clamps to 0. For example, 9 gives "0:09" and 75 gives "1:15".
    return if (s < 60) "0:%02d".format(s) else "%d:%02d".format(s / 60, s % 60)
}
