/*
 * Draws the app-update dialog purely from caller-held state. The body shows the current version, a
 * status line, download progress or a downloaded notice, and any error. The buttons call back to
 * check, download, install, skip or close. Each callback only reports the tap, so the dialog
 * changes only when new arguments arrive.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/**
 * 应用更新对话框。[available] 是比当前新且未被跳过的版本；[latest] 是最近一次检查的结果。
 * 下载完成（[downloadedPath] 非空）后按钮变为安装。
 */
@Composable
fun UpdateDialog(
    currentVersion: String,
    available: AppUpdateInfo?,
    latest: AppUpdateInfo?,
    checking: Boolean,
    error: String?,
    downloading: Boolean,
    progress: Int,
    downloadedPath: String?,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LText("应用更新") },
        text = {
            Column {
                LText("当前版本 v$currentVersion", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Status priority is checking first, then an available update, then a finished
                // check with nothing newer. With none of these, no status line is drawn.
                when {
                    checking -> LText("正在检查更新…", fontSize = 13.sp)
                    available != null -> {
                        LText("发现新版本 ${available.versionName}", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                        if (available.notes.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            LText(available.notes, fontSize = 12.5.sp, lineHeight = 18.sp)
                        }
                    }
                    latest != null -> LText("已是最新版本", fontSize = 13.sp)
                }
                // An active download hides the downloaded notice even when a path is already set.
                if (downloading) {
                    Spacer(Modifier.height(8.dp))
                    // progress is clamped to 0..100 before use, so 130 shows a full bar and 100%,
                    // and -5 shows an empty bar and 0%.
                    LinearProgressIndicator(progress = { progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
                    LText("下载中 ${progress.coerceIn(0, 100)}%", fontSize = 11.5.sp)
                } else if (downloadedPath != null) {
                    Spacer(Modifier.height(6.dp))
                    LText("安装包已下载", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
                // Errors show regardless of the other state, below the status and progress.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    LText(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            when {
                // A downloaded package takes precedence, so Install appears even when available is
                // null. Download is disabled during a download, and Check is disabled during a
                // check.
                downloadedPath != null -> TextButton(onClick = onInstall) { LText("安装") }
                available != null -> TextButton(onClick = onDownload, enabled = !downloading) { LText("下载更新") }
                else -> TextButton(onClick = onCheck, enabled = !checking) { LText("检查更新") }
            }
        },
        dismissButton = {
            Row {
                // Skip shows only for an available update and is disabled during a download. Close
                // is always offered.
                if (available != null) {
                    TextButton(onClick = onSkip, enabled = !downloading) { LText("跳过此版本") }
                }
                TextButton(onClick = onDismiss) { LText("关闭") }
            }
        },
    )
}
