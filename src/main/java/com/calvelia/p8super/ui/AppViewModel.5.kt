package com.calvelia.p8super.ui

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.MessageNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    private val _updateOpen = MutableStateFlow(false)
    private val _latestUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    private val _updateChecking = MutableStateFlow(false)
    private val _updateError = MutableStateFlow<String?>(null)
    private val _updateDownloading = MutableStateFlow(false)
    private val _updateProgress = MutableStateFlow(0)
    private val _downloadedApkPath = MutableStateFlow<String?>(null)
    private val _autoUpdate = MutableStateFlow(CredStore.autoUpdateEnabled)

    private val _aiTasksOpen = MutableStateFlow(false)
    private val _aiTasksRoleId = MutableStateFlow(0)
    private val _aiTasksRoleName = MutableStateFlow("")
    private val _aiTasksLoading = MutableStateFlow(false)
    val aiTasksLoading: StateFlow<Boolean> = _aiTasksLoading
    fun openAiTasks(roleId: Int, roleName: String) {
        _aiTasksRoleId.value = roleId
        _aiTasksRoleName.value = roleName
        _aiTasksOpen.value = true
        loadAiTasks()
    }

    fun closeAiTasks() {
        _aiTasksOpen.value = false
    }

    fun loadAiTasks() {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        if (roleId == 0) return
        _aiTasksLoading.value = true
        viewModelScope.launch {
            when (val result = P8SuperApi.listAiTasks(token, roleId)) {
                is ApiResult.Ok -> {
                    ChatRepository.replaceTasksForRole(roleId, result.value)
                }
                is ApiResult.Err -> Unit
            }
            _aiTasksLoading.value = false
        }
    }

    fun toggleAiTask(taskId: Int) {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        viewModelScope.launch {
            when (val result = P8SuperApi.toggleAiTask(token, roleId, taskId)) {
                is ApiResult.Ok -> ChatRepository.upsertTaskForRole(roleId, result.value)
                is ApiResult.Err -> postNotice(result.message)
            }
        }
    }

    fun deleteAiTask(taskId: Int) {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        viewModelScope.launch {
            when (val result = P8SuperApi.deleteAiTask(token, roleId, taskId)) {
                is ApiResult.Ok -> ChatRepository.removeTaskForRole(roleId, taskId)
                is ApiResult.Err -> postNotice(result.message)
            }
        }
    }

    private val _mailboxOpen = MutableStateFlow(false)
    private val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    private val _backendVersion = MutableStateFlow<String?>(null)

    // 通知中心（来自后端）
    private val _notificationsOpen = MutableStateFlow(false)
    private val _notifications = MutableStateFlow<List<NotificationOut>>(emptyList())
    private var notifNextCursor: Int? = null // 下一页游标
    private val _notifLoading = MutableStateFlow(false)
    private val _notifError = MutableStateFlow<String?>(null)
    private val _notifHasMore = MutableStateFlow(false)

    // 我的信箱：暴露未读数给徽标
    val mailUnread: StateFlow<Int> = ChatRepository.mailUnread
    private val _mailLoading = MutableStateFlow(false)
    val mailLoading: StateFlow<Boolean> = _mailLoading
    fun openMailbox() {
        _mailboxOpen.value = true
        loadMails()
    }

    fun closeMailbox() {
        _mailboxOpen.value = false
    }

    fun loadMails() {
        val token = token() ?: return
        _mailLoading.value = true
        viewModelScope.launch {
            when (val result = P8SuperApi.listMails(token)) {
                is ApiResult.Ok -> {
                    _mails.value = result.value
                    ChatRepository.syncMailsFromApi(result.value)
                }
                is ApiResult.Err -> Unit
            }
            _mailLoading.value = false
        }
    }

    fun ensureInitialLoad() {
        if (token() == null) return
        refreshMe()
        loadRooms()
        loadChannels()
        loadFriends()
        loadMyAiRoles()
        loadGroupInvitations()
        loadNotificationBadge()
        checkAppUpdate()
    }

    /**
     * 检查 App 更新。force=false 为启动时的静默检查（24 小时最多一次）；
     * force=true 为用户点"检查更新"的手动检查（不受时间限制）。
     */
    fun checkAppUpdate(force: Boolean = false) {
        val now = System.currentTimeMillis()
        val twentyFourHours = 24L * 60L * 60L * 1000L
        if (!force && now - CredStore.lastUpdateCheckAt < twentyFourHours) {
            return
        }
        CredStore.lastUpdateCheckAt = now
        _updateChecking.value = true
        _updateError.value = null
        viewModelScope.launch {
            when (val result = P8SuperApi.fetchUpdateManifest()) {
                is ApiResult.Ok -> {
                    val m = result.value
                    val info = AppUpdateInfo(
                        versionName = m.version.ifBlank { "build ${m.versionCode}" },
                        versionCode = m.versionCode,
                        apkUrl = m.apkUrl,
                        notes = m.notes,
                        sha256 = m.sha256,
                        releasedAt = m.releasedAt
                    )
                    _latestUpdate.value = info
                    // 比当前版本新，且未被用户跳过，才显示更新提示/徽标
                    val newer = m.versionCode > 114
                    val notDismissed = m.versionCode > CredStore.dismissedUpdateVersionCode
                    _updateInfo.value = if (newer && notDismissed) info else null
                    // 开启自动更新且有新版本、尚未下载过：自动触发后台下载
                    if (_updateInfo.value != null && CredStore.autoUpdateEnabled
                        && _downloadedApkPath.value.isNullOrBlank()
                    ) {
                        downloadUpdate(auto = true)
                    }
                }
                is ApiResult.Err -> {
                    // 检查失败：清掉“新版本”信息，仅手动检查时提示错误
                    _updateInfo.value = null
                    if (force) _updateError.value = (result as ApiResult.Err).message ?: "检查更新失败"
                }
            }
            _updateChecking.value = false
        }
    }

    /** 打开"应用更新"对话框，并顺便刷新一次更新信息 */
    fun openUpdate() { _updateOpen.value = true; _updateError.value = null; checkAppUpdate(force = true) }
    fun closeUpdate() { _updateOpen.value = false }

    /** 切换自动更新（启动时后台检测+下载+通知），并写入本地持久化 */
    fun setAutoUpdate(enabled: Boolean) {
        _autoUpdate.value = enabled
        CredStore.autoUpdateEnabled = enabled
        // 若此刻刚开启、且已有可用更新、尚未下载过，立刻后台下载（无需等下次启动）
        if (enabled && _updateInfo.value != null && _downloadedApkPath.value.isNullOrBlank()) {
            downloadUpdate(auto = true)
        }
    }

    /** 后台下载最新安装包，完成后提示安装。 */
    fun downloadUpdate(auto: Boolean = false) {
        if (_updateDownloading.value) return
        val info = _updateInfo.value ?: return
        val ctx = AppState.appContext
        _updateDownloading.value = true
        _updateProgress.value = 0
        _updateError.value = null
        viewModelScope.launch {
            try {
                val target = withContext(Dispatchers.IO) {
                    val dir = java.io.File(ctx.cacheDir, "apk_update").apply { mkdirs() }
                    val target = java.io.File(dir, "p8super-${info.versionCode}.apk")
                    val url = java.net.URL(info.apkUrl)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.instanceFollowRedirects = true; conn.connectTimeout = 15_000; conn.readTimeout = 120_000
                    val code = conn.responseCode
                    if (code !in 200..299) { conn.disconnect(); _updateError.value = "下载失败（HTTP $code）"; return@withContext null }
                    val total = conn.contentLengthLong
                    val input = conn.inputStream
                    val tmp = java.io.File(dir, "p8super-download.apk")
                    var downloaded = 0L
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        while (input.read(buf).also { n = it } > 0) {
                            out.write(buf, 0, n); digest.update(buf, 0, n); downloaded += n
                            if (total > 0) _updateProgress.value = ((downloaded * 100) / total).toInt().coerceIn(0, 99)
                        }
                    }
                    input.close(); conn.disconnect()
                    val expected = info.sha256
                    if (!expected.isNullOrBlank()) {
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        if (!actual.equals(expected.trim(), ignoreCase = true)) {
                            tmp.delete()
                            _updateError.value = "安装包校验失败，请重新下载"
                            return@withContext null
                        }
                    }
                    if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
                    target
                } ?: return@launch
                if (!auto) _updateProgress.value = 100
                _downloadedApkPath.value = target.absolutePath
                if (auto) showUpdateNotification(info) else launchUpdateInstaller(ctx, target)
            } catch (e: Exception) {
                _updateError.value = "下载失败：${e.message ?: "网络异常"}"
                if (auto) MessageNotifier.notifyUpdateError(ctx, "下载失败，可稍后在「应用更新」里重试")
            } finally { _updateDownloading.value = false }
        }
    }

    fun installDownloadedUpdate() {
        val path = _downloadedApkPath.value ?: return
        val ctx = AppState.appContext
        val file = java.io.File(path)
        if (!file.exists()) {
            _downloadedApkPath.value = null
            _updateError.value = "\u5b89\u88c5\u5305\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d"
            return
        }
        launchUpdateInstaller(ctx, file)
    }

    /** 用 FileProvider 拉起系统安装器 */
    internal fun launchUpdateInstaller(ctx: android.content.Context, f: java.io.File) {
        runCatching {
            val uri = FileProvider.getUriForFile(
                ctx, "com.calvelia.p8super.fileprovider", f
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(intent)
        }.onFailure { _updateError.value = "无法启动安装器，请用浏览器打开官网下载"; postNotice("无法启动安装器，请用浏览器打开官网下载") }
    }

    /** 发系统通知提示有新版本可安装 */
    internal fun showUpdateNotification(info: AppUpdateInfo) {
        MessageNotifier.notifyUpdateAvailable(
            AppState.appContext,
            info.versionName
        )
    }

    /** 跳过当前检测到的这个版本：之后启动不再因它显示更新提示，直到有更高版本 */
    fun dismissUpdate(skipVersion: Boolean = false) {
        if (skipVersion) _updateInfo.value?.let { CredStore.dismissedUpdateVersionCode = it.versionCode }
        _updateInfo.value = null
    }

    fun refreshBackendVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val url = java.net.URL("https://backend.example/p8super2/healthz")
                val c = url.openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 6000
                val text = c.inputStream.bufferedReader().readText()
                val m = Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(text)
                if (m != null) _backendVersion.value = m.groupValues[1]
                c.disconnect()
            }
        }
    }

    fun refreshMailUnread() {
        val token = token() ?: return
        viewModelScope.launch {
            when (val result = P8SuperApi.mailUnreadCount(token)) {
                is ApiResult.Ok -> ChatRepository.syncMailUnread(result.value)
                is ApiResult.Err -> Unit
            }
        }
    }

    fun markMailRead(mailId: Int) {
        val token = token() ?: return
        val wasUnread = _mails.value.firstOrNull { it.id == mailId }?.let { !it.read } ?: return
        if (wasUnread == false) return
        viewModelScope.launch {
            when (val result = P8SuperApi.markMailRead(token, mailId)) {
                is ApiResult.Ok -> {
                    val updated = result.value
                    _mails.value = _mails.value.map { if (it.id == updated.id) updated else it }
                    ChatRepository.upsertMail(updated)
                }
                is ApiResult.Err -> postNotice(result.message)
            }
        }
    }

    fun markAllMailRead() {
        val token = token() ?: return
        viewModelScope.launch {
            when (val result = P8SuperApi.markAllMailsRead(token)) {
                is ApiResult.Ok -> {
                    _mails.value = _mails.value.map { it.copy(read = true, readAt = it.readAt ?: it.timestamp) }
                    ChatRepository.syncMailsFromApi(_mails.value)
                }
                is ApiResult.Err -> postNotice(result.message)
            }
        }
    }

    fun deleteMail(mailId: Int) {
        val token = token() ?: return
        viewModelScope.launch {
            when (val result = P8SuperApi.deleteMail(token, mailId)) {
                is ApiResult.Ok -> {
                    _mails.value = _mails.value.filterNot { it.id == mailId }
                    ChatRepository.deleteMail(mailId)
                }
                is ApiResult.Err -> postNotice(result.message)
            }
        }
    }

    // ====== 通知中心（来自后端） ======

    fun openNotifications() { _notificationsOpen.value = true; loadNotifications(reset = true) }
    fun closeNotifications() { _notificationsOpen.value = false }

    fun loadNotifications(reset: Boolean = true) {
        val token = token() ?: return
        if (_notifLoading.value) return
        if (reset) {
            _notifications.value = emptyList()
            notifNextCursor = null
            _notifHasMore.value = false
        }
        _notifLoading.value = true
        _notifError.value = null
        viewModelScope.launch {
            when (val r = P8SuperApi.getNotifications(token, cursor = null)) {
                is ApiResult.Ok -> {
                    _notifications.value = r.value.items
                    notifNextCursor = r.value.nextCursor
                    _notifHasMore.value = r.value.hasMore
                }
                is ApiResult.Err -> _notifError.value = r.message
            }
            _notifLoading.value = false
        }
    }

    fun loadMoreNotifications() {
        val token = token() ?: return
        if (_notifLoading.value || !_notifHasMore.value) return
        // 没有游标时用已加载列表的末尾 id 当 cursor
        val cursor = notifNextCursor ?: _notifications.value.lastOrNull()?.id ?: return
        _notifLoading.value = true
        viewModelScope.launch {
            when (val r = P8SuperApi.getNotifications(token, cursor = cursor)) {
                is ApiResult.Ok -> {
                    _notifications.value = (_notifications.value + r.value.items).distinctBy { it.id }
                    notifNextCursor = r.value.nextCursor
                    _notifHasMore.value = r.value.hasMore
                }
                is ApiResult.Err -> _notifError.value = r.message
            }
            _notifLoading.value = false
        }
    }

    /** 只刷新未读数徽标，不拉完整列表。 */
    fun loadNotificationBadge() {
        val token = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.notificationOverview(token)) {
                is ApiResult.Ok -> ChatRepository.applyNotificationOverview(r.value)
                is ApiResult.Err -> Unit
            }
        }
    }

    fun markNotificationRead(notif: NotificationOut) {
        if (notif.read) return
        val token = token() ?: return
        viewModelScope.launch {
            if (notif.kind == "mail" && notif.sourceId != null) {
                // 信箱通知 → 走 mails API
                markMailRead(notif.sourceId)
                _notifications.value = _notifications.value.map { if (it.id == notif.id) it.copy(read = true) else it }
                return@launch
            }
            when (val r = P8SuperApi.markNotificationRead(token, notif.id)) {
                is ApiResult.Ok -> {
                    _notifications.value = _notifications.value.map { if (it.id == notif.id) it.copy(read = true) else it }
                    ChatRepository.handleNotificationRead(r.value.id)
                }
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun markAllNotificationsRead() {
        val token = token() ?: return
        viewModelScope.launch {
            when (P8SuperApi.markAllNotificationsRead(token)) {
                is ApiResult.Ok -> {
                    _notifications.value = _notifications.value.map { it.copy(read = true) }
                    loadNotificationBadge()
                }
                is ApiResult.Err -> Unit
            }
        }
    }
}
