/*
 * Downloads an update APK into the cache directory and streams progress into _updateProgress. On
 * success it stores the path and, on automatic start, launches the installer; an error is stored
 * and, on automatic start, shown as a notification.
 */
package com.calvelia.p8super.ui

import android.content.Context
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import java.io.File

// Download APK update
internal suspend fun AppViewModel.downloadUpdate(ctx: Context, info: AppUpdateInfo, isAutoStart: Boolean) {
    // The file is named by versionCode, so version 42 gives updates/p8_42.apk.
    val outputFile = File(ctx.cacheDir, "updates/p8_${info.versionCode}.apk")
    when (val result = P8SuperApi.downloadUpdateApk(info.apkUrl, outputFile, info.sha256) { p -> _updateProgress.value = p }) {
        is ApiResult.Ok -> {
            _downloadedApkPath.value = outputFile.absolutePath
            postToast("更新已下载")
            // 有新版本：自动下载后立即唤起安装器。
            if (isAutoStart) launchUpdateInstaller(ctx, outputFile)
        }
        is ApiResult.Err -> {
            _updateError.value = result.message
            if (isAutoStart) showUpdateNotification(info)
        }
        else -> Unit
    }
    // Reset after every outcome, including the ignored ones.
    _updateDownloading.value = false
}
