/*
 * Draws the Me tab and the full-screen pages and dialogs that open over the root tabs, each driven
 * by a StateFlow on AppViewModel. MeTab collects account, update and unread state and turns every
 * user action into a vm call. The open flags those calls set (showMyQr, searchOpen, mailboxOpen
 * and the rest) are read by MiscOverlays, which wraps each open screen in Page so back runs the
 * matching vm close call. Overlays emitted later draw above earlier ones, so the AI tasks and
 * memory pages cover the role manager they open from. QR scanning keeps its open state locally,
 * and a decoded or pasted link goes to vm.handleQr.
 */
package com.calvelia.p8super

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.i18n.AppLanguage
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.i18n.LText
import com.calvelia.p8super.ui.AiRoleManagerScreen
import com.calvelia.p8super.ui.AiTasksScreen
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.GovernanceScreen
import com.calvelia.p8super.ui.MailboxScreen
import com.calvelia.p8super.ui.MeScreen
import com.calvelia.p8super.ui.MemoryScreen
import com.calvelia.p8super.ui.MyQrScreen
import com.calvelia.p8super.ui.NotificationScreen
import com.calvelia.p8super.ui.SearchScreen
import com.calvelia.p8super.ui.UpdateDialog

// —— 根界面的「我的」页与好友 / 二维码 / 搜索 / 信箱 / 通知 / AI / 治理 / 更新各层 ——

/** Tab.ME body. */
@Composable
internal fun MeTab(vm: AppViewModel) {
    // The language and logout callbacks capture ctx, and findActivity walks from it to the hosting
    // activity.
    val ctx = LocalContext.current
    // Each collectAsState subscribes this composable, so a change on any of these flows recomposes
    // MeTab with the new value.
    val account by vm.account.collectAsState()
    val devices by vm.devices.collectAsState()
    val backendVersion by vm.backendVersion.collectAsState()
    val autoUpdate by vm.autoUpdate.collectAsState()
    // Only whether updateInfo is non-null is used here. It becomes the hasUpdate flag.
    val updateInfo by vm.updateInfo.collectAsState()
    val mailUnread by vm.mailUnread.collectAsState()
    val notifUnread by vm.notifUnread.collectAsState()
    // Keyed on Unit, so the backend version and mail unread count refresh once each time the tab
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refreshBackendVersion(); vm.refreshMailUnread() }
    // An unknown language code makes fromTag return null, so the choice is dropped. If no Activity
    // is found, setLanguage still runs but nothing is recreated.
    MeScreen(
        account = account, devices = devices, backendVersion = backendVersion, autoUpdate = autoUpdate,
        hasUpdate = updateInfo != null, mailUnread = mailUnread, notifUnread = notifUnread,
        onSaveName = { name, done -> vm.updateDisplayName(name, done) },
        onSelectLanguage = { code ->
            // The activity is recreated so every screen reads the new language.
            AppLanguage.fromTag(code)?.let { L10n.setLanguage(ctx, it); ctx.findActivity()?.recreate() }
        },
        onAutoUpdate = { vm.setAutoUpdate(it) },
        onOpenUpdate = { vm.openUpdate() },
        onOpenMailbox = { vm.openMailbox() },
        onOpenNotifications = { vm.openNotifications() },
        onOpenFavorites = { vm.openFavorites() },
        onOpenGovernance = { vm.openGovernance() },
        onOpenAiRoles = { vm.openAiManage() },
        onOpenMyQr = { vm.openMyQr() },
        onOpenSearch = { vm.openSearch() },
        onLogout = { vm.logout(ctx) },
    )
}

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity turns up. tailrec turns the
 * recursion into a loop, and a context that is neither an Activity nor a wrapper gives null. For
 * example, a themed wrapper around the activity reaches it in one step.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** 改备注：读 FriendManageSheet 交来的 aliasEditing；留空即清除备注。 */
@Composable
internal fun FriendAliasEditor(vm: AppViewModel, aliasEditing: MutableState<FriendOut?>) {
    // Nothing is drawn while aliasEditing is null. Setting it to a friend opens the dialog, and
    // every exit path sets it back to null to close it.
    val f = aliasEditing.value ?: return
    // The draft is keyed on accountId, so switching to another friend starts from that friend's
    // alias, or from empty. Recompositions for the same friend keep the typed text.
    val draft = remember(f.accountId) { mutableStateOf(f.alias ?: "") }
    // The placeholder shows displayName, or uid when the name is null or blank. On save the draft
    // is trimmed, so " Bob " is stored as "Bob" and "   " is sent as null.
    AlertDialog(
        onDismissRequest = { aliasEditing.value = null },
        title = { LText("改备注") },
        text = {
            OutlinedTextField(value = draft.value, onValueChange = { draft.value = it }, singleLine = true,
                placeholder = { LText(f.displayName?.ifBlank { null } ?: f.uid) }, modifier = Modifier.fillMaxWidth())
        },
        confirmButton = {
            TextButton(onClick = {
                vm.renameFriend(f.accountId, draft.value.trim().ifBlank { null })
                aliasEditing.value = null
            }) { LText("保存") }
        },
        dismissButton = { TextButton(onClick = { aliasEditing.value = null }) { LText("取消") } },
    )
}

/** A full-screen page over the tabs that back closes; the surface keeps taps from reaching the tab below. */
@Composable
internal fun Page(onBack: () -> Unit, content: @Composable () -> Unit) {
    // When several pages are open, the handler composed most recently receives back first, so back
    // closes the topmost page only.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() }
}

/** The misc overlays, later ones on top (tasks and memory open from the AI-role manager). */
@Composable
internal fun MiscOverlays(vm: AppViewModel) {
    val showMyQr by vm.showMyQr.collectAsState()
    // The scanner's open flag is local remembered state, not a view-model flow, so it resets if
    // MiscOverlays leaves composition.
    val scanning = remember { mutableStateOf(false) }
    // Flows for a page are collected inside its Page lambda, so they are subscribed only while
    // that page is open. The same pattern repeats for every overlay below.
    if (showMyQr) Page(onBack = { vm.closeMyQr() }) {
        val invite by vm.invite.collectAsState()
        val inviteLoading by vm.inviteLoading.collectAsState()
        val inviteError by vm.inviteError.collectAsState()
        val inviteHint by vm.inviteHint.collectAsState()
        // A blank expiresAt is passed as null, and qrContent is null until an invite has loaded.
        MyQrScreen(
            qrContent = invite?.qrContent, expireIso = invite?.expiresAt?.ifBlank { null },
            loading = inviteLoading, errorText = inviteError, hintText = inviteHint,
            onBack = { vm.closeMyQr() }, onScan = { scanning.value = true }, onRegenerate = { vm.createInvite() },
        )
    }
    // Composed after the QR page, so the scanner draws over it and takes back first. A decode
    // closes the scanner before the raw text goes to handleQr.
    if (scanning.value) Page(onBack = { scanning.value = false }) {
        QrScanPage(onDecoded = { raw -> scanning.value = false; vm.handleQr(raw) }, onClose = { scanning.value = false })
    }

    val searchOpen by vm.searchOpen.collectAsState()
    if (searchOpen) Page(onBack = { vm.closeSearch() }) {
        val all by vm.searchAll.collectAsState()
        val hits by vm.searchHits.collectAsState()
        val searching by vm.searching.collectAsState()
        val error by vm.searchError.collectAsState()
        val fallback by vm.searchFallback.collectAsState()
        // Messages come from the combined result when it has any. Otherwise they fall back to
        // searchHits: with all null or all.messages empty, hits is shown. The other three lists
        // are empty while all is null.
        SearchScreen(
            messages = all?.messages.orEmpty().ifEmpty { hits },
            articles = all?.getAllPosts().orEmpty(),
            people = all?.getAllPeople().orEmpty(),
            spaces = all?.getAllSpaces().orEmpty(),
            searching = searching, error = error, fallbackToMessages = fallback,
            onBack = { vm.closeSearch() },
            onSearch = { vm.searchAll(it) },
            onOpenMessage = { vm.openFromSearch(it) },
            onOpenArticle = { vm.openSearchPost(it.roomId, it.messageId) },
            onOpenPerson = { vm.openSearchPerson(it.accountId) },
            onOpenSpace = { vm.openSearchSpace(it.roomId, it.isChannel) },
        )
    }

    val mailboxOpen by vm.mailboxOpen.collectAsState()
    if (mailboxOpen) Page(onBack = { vm.closeMailbox() }) {
        val mails by vm.mails.collectAsState()
        val unread by vm.mailUnread.collectAsState()
        val loading by vm.mailLoading.collectAsState()
        // Refresh reloads the list and the unread count as two separate calls. Opening a mail only
        // marks it read by id.
        MailboxScreen(
            mails = mails, unread = unread, loading = loading,
            onBack = { vm.closeMailbox() }, onRefresh = { vm.loadMails(); vm.refreshMailUnread() },
            onOpen = { vm.markMailRead(it.id) }, onReadAll = { vm.markAllMailRead() },
            onDelete = { vm.deleteMail(it.id) },
        )
    }

    val notificationsOpen by vm.notificationsOpen.collectAsState()
    if (notificationsOpen) Page(onBack = { vm.closeNotifications() }) {
        val list by vm.notifications.collectAsState()
        val unread by vm.notifUnread.collectAsState()
        val loading by vm.notifLoading.collectAsState()
        val error by vm.notifError.collectAsState()
        val hasMore by vm.notifHasMore.collectAsState()
        // Refresh resets paging and reloads the badge. onLoadMore asks for the next page, and
        // hasMore is passed so the screen can tell whether more pages exist.
        NotificationScreen(
            notifications = list, unreadCount = unread, loading = loading, error = error, hasMore = hasMore,
            onBack = { vm.closeNotifications() }, onRefresh = { vm.loadNotifications(reset = true); vm.loadNotificationBadge() },
            onLoadMore = { vm.loadMoreNotifications() }, onOpen = { vm.openNotification(it) },
            onReadAll = { vm.markAllNotificationsRead() },
        )
    }

    val governanceOpen by vm.governanceOpen.collectAsState()
    if (governanceOpen) Page(onBack = { vm.closeGovernance() }) {
        val ledger by vm.ledger.collectAsState()
        val appeals by vm.appeals.collectAsState()
        val loading by vm.governanceLoading.collectAsState()
        val error by vm.governanceError.collectAsState()
        // An appeal is sent with the ledger item's id and the statement the user typed.
        GovernanceScreen(
            items = ledger, appeals = appeals, loading = loading, error = error,
            onBack = { vm.closeGovernance() }, onRefresh = { vm.loadGovernance() },
            onAppeal = { item, statement -> vm.submitAppeal(item.id, statement) },
        )
    }

    val aiManageOpen by vm.aiManageOpen.collectAsState()
    if (aiManageOpen) Page(onBack = { vm.closeAiManage() }) {
        val roles by vm.myAiRoles.collectAsState()
        val quota by vm.aiQuota.collectAsState()
        val error by vm.aiRoleErr.collectAsState()
        // Starting an edit clears aiRoleErr, so an error left from an earlier create or update
        // does not show during the new edit.
        AiRoleManagerScreen(
            roles = roles, quota = quota, error = error, onBack = { vm.closeAiManage() },
            onCreate = { name, bio, done -> vm.createAiRole(name, bio, done) },
            onUpdate = { r, name, bio, done -> vm.updateAiRole(r.id, name, bio, done) },
            onDelete = { vm.deleteAiRole(it.id) },
            onOpenTasks = { vm.openAiTasks(it.id, it.name) },
            onOpenMemory = { vm.openMemory(it.id, it.name) },
            onEditStarted = { vm.clearAiRoleErr() },
        )
    }

    val aiTasksOpen by vm.aiTasksOpen.collectAsState()
    // Composed after the role manager, so it draws over it and its BackHandler receives back
    // before the manager's.
    if (aiTasksOpen) Page(onBack = { vm.closeAiTasks() }) {
        val roleName by vm.aiTasksRoleName.collectAsState()
        val tasks by vm.aiTasks.collectAsState()
        val loading by vm.aiTasksLoading.collectAsState()
        AiTasksScreen(
            roleName = roleName, tasks = tasks, loading = loading,
            onBack = { vm.closeAiTasks() }, onRefresh = { vm.loadAiTasks() },
            onToggle = { vm.toggleAiTask(it.id) }, onDelete = { vm.deleteAiTask(it.id) },
        )
    }

    val memoryOpen by vm.memoryOpen.collectAsState()
    // Also after the role manager and the tasks page, so memory sits on top of both when more than
    // one is open.
    if (memoryOpen) Page(onBack = { vm.closeMemory() }) {
        val roleName by vm.memoryRoleName.collectAsState()
        val items by vm.memoryItems.collectAsState()
        val loading by vm.memoryLoading.collectAsState()
        val error by vm.memoryError.collectAsState()
        MemoryScreen(
            roleName = roleName, items = items, loading = loading, error = error,
            onBack = { vm.closeMemory() }, onRefresh = { vm.loadMemory() },
            onConfirm = { vm.confirmMemoryItem(it) }, onDelete = { vm.deleteMemoryItem(it) },
        )
    }

    val updateOpen by vm.updateOpen.collectAsState()
    // Not wrapped in Page, so there is no BackHandler or full-screen surface here. Closing goes
    // through UpdateDialog's onDismiss and onSkip.
    if (updateOpen) {
        val available by vm.updateInfo.collectAsState()
        val latest by vm.latestUpdate.collectAsState()
        val checking by vm.updateChecking.collectAsState()
        val error by vm.updateError.collectAsState()
        val downloading by vm.updateDownloading.collectAsState()
        val progress by vm.updateProgress.collectAsState()
        val downloaded by vm.downloadedApkPath.collectAsState()
        // Skip first calls dismissUpdate with skipVersion and then closes. A plain dismiss only
        // closes. onCheck forces a new check.
        UpdateDialog(
            currentVersion = BuildConfig.VERSION_NAME, available = available, latest = latest,
            checking = checking, error = error, downloading = downloading, progress = progress,
            downloadedPath = downloaded,
            onCheck = { vm.checkAppUpdate(force = true) }, onDownload = { vm.downloadUpdate() },
            onInstall = { vm.installDownloadedUpdate() },
            onSkip = { vm.dismissUpdate(skipVersion = true); vm.closeUpdate() },
            onDismiss = { vm.closeUpdate() },
        )
    }
}

/** 扫好友 / 频道二维码：相机取景，或粘贴二维码里的链接。 */
@Composable
private fun QrScanPage(onDecoded: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Camera presence is read once when the page is composed. Without a camera the permission
    // prompt never launches, and the error text points to pasting.
    val hasCamera = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    val granted = remember {
        // granted starts from the current permission state, so a camera that is already allowed
        // opens the preview without a prompt.
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val cameraError = remember { mutableStateOf(if (hasCamera) null else "未检测到相机，可以粘贴二维码里的链接") }
    val pasteOpen = remember { mutableStateOf(false) }
    // A denial sets cameraError, which also hides the preview below. A grant only flips granted.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        if (!ok) cameraError.value = "没有相机权限，可以粘贴二维码里的链接"
    }
    // Runs once on entry. The prompt launches only when a camera exists and the permission is
    // missing.
    LaunchedEffect(Unit) {
        if (hasCamera && !granted.value) askCamera.launch(Manifest.permission.CAMERA)
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        LText("扫好友或频道的二维码", fontSize = 16.sp)
        Spacer(Modifier.height(16.dp))
        // The preview needs a camera, the permission and no error yet. An error reported by the
        // scanner sets cameraError and removes the preview, leaving the paste path.
        if (hasCamera && granted.value && cameraError.value == null) {
            QrCameraScanner(
                onDecoded = onDecoded, onError = { cameraError.value = it },
                modifier = Modifier.size(260.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
        // The same error line shows the missing-hardware text, the denied-permission text or the
        // scanner's own message.
        cameraError.value?.let { LText(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = { pasteOpen.value = true }, modifier = Modifier.fillMaxWidth()) { LText("粘贴链接") }
        TextButton(onClick = onClose) { LText("取消") }
    }
    if (pasteOpen.value) {
        // raw is remembered inside the if, so it starts empty each time the paste dialog opens.
        val raw = remember { mutableStateOf("") }
        // Confirm stays disabled for blank input. The text goes to onDecoded untrimmed, the same
        // path a camera decode takes.
        AlertDialog(
            onDismissRequest = { pasteOpen.value = false },
            title = { LText("粘贴二维码链接") },
            text = {
                OutlinedTextField(value = raw.value, onValueChange = { raw.value = it }, singleLine = true,
                    label = { LText("好友或频道邀请链接") }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(enabled = raw.value.isNotBlank(), onClick = { pasteOpen.value = false; onDecoded(raw.value) }) {
                    LText("确定")
                }
            },
            dismissButton = { TextButton(onClick = { pasteOpen.value = false }) { LText("取消") } },
        )
    }
}
