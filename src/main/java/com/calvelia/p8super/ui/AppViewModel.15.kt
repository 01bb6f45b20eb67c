package com.calvelia.p8super.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.TaskOut
import com.calvelia.p8super.data.TokenParser
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.LocationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    /**
     * Starts as logged in only when a session already exists at construction.
     */
    private val _loggedIn = MutableStateFlow(CredStore.session != null)
    private val _account = MutableStateFlow<AccountOut?>(null)
    private val _devices = MutableStateFlow<List<DeviceOut>>(emptyList())
    private val _homeLoading = MutableStateFlow(false)
    private val _homeError = MutableStateFlow<String?>(null)

    private val _tab = MutableStateFlow(Tab.COMMUNITY)
    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    private val _showMyQr = MutableStateFlow(false)
    private val _channels = MutableStateFlow<List<ChannelOut>>(emptyList())
    private val _openChannel = MutableStateFlow<ChannelOut?>(null)
    private val _posts = MutableStateFlow<List<PostBriefOut>>(emptyList())
    private val _currentPost = MutableStateFlow<PostOut?>(null)
    private val _communityError = MutableStateFlow<String?>(null)
    private val _communityLoading = MutableStateFlow(false)
    private val _myAiRoles = MutableStateFlow<List<AiRoleOut>>(emptyList())
    private val _members = MutableStateFlow<List<MemberOut>>(emptyList())
    private val _mentions = MutableStateFlow<List<Int>>(emptyList())
    private val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())
    private val _roomsLoading = MutableStateFlow(false)
    private val _roomsError = MutableStateFlow<String?>(null)
    private val _friends = MutableStateFlow<List<FriendOut>>(emptyList())
    private val _friendsError = MutableStateFlow<String?>(null)
    private val _invite = MutableStateFlow<InviteOut?>(null)
    private val _inviteLoading = MutableStateFlow(false)
    private val _inviteError = MutableStateFlow<String?>(null)
    private val _inviteHint = MutableStateFlow<String?>(null)
    private val _messages = MutableStateFlow<List<MessageOut>>(emptyList())
    private val _chatSending = MutableStateFlow(false)
    private val _chatError = MutableStateFlow<String?>(null)
    private val _pendingAttachment = MutableStateFlow<PendingAttachment?>(null)
    private val _pendingFiles = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _applyOpen = MutableStateFlow(false)
    private val _inviteSetupOpen = MutableStateFlow(false)
    private val _searchOpen = MutableStateFlow(false)
    private val _searchHits = MutableStateFlow<List<SearchHitOut>>(emptyList())
    private val _mailboxOpen = MutableStateFlow(false)
    private val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    private val _mailUnread = MutableStateFlow(0)
    private val _notificationsOpen = MutableStateFlow(false)
    private val _notifications = MutableStateFlow<List<NotificationOut>>(emptyList())
    private val _notifUnread = MutableStateFlow(0)
    private val _notifLoading = MutableStateFlow(false)
    private val _notifError = MutableStateFlow<String?>(null)
    private val _notifHasMore = MutableStateFlow(false)
    private val _aiTasksOpen = MutableStateFlow(false)
    private val _aiTasksRoleId = MutableStateFlow(0)
    private val _aiTasks = MutableStateFlow<List<TaskOut>>(emptyList())
    private val _aiManageOpen = MutableStateFlow(false)
    private val _governanceOpen = MutableStateFlow(false)
    private val _memoryOpen = MutableStateFlow(false)

    private val _voice = MutableStateFlow(VoiceUiState())
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    private val _imageScan = MutableStateFlow<ImageScanState>(ImageScanState.Idle)

    private val _inviteCodes = MutableStateFlow<Map<Int, String>>(emptyMap())
    private val _inviteExpiries = MutableStateFlow<Map<Int, String>>(emptyMap())

    private val _groupApplyOpen = MutableStateFlow(false)
    private val _groupApps = MutableStateFlow<List<GroupApplicationOut>>(emptyList())
    private val _groupApplyErr = MutableStateFlow<String?>(null)
    private val _groupApplyPending = MutableStateFlow(0)

    private val _incomingInvite = MutableStateFlow<GroupInvitationOut?>(null)
    private val inviteQueue = mutableListOf<GroupInvitationOut>()
    private val seenInviteIds = mutableSetOf<Int>()

    /**
     * Keeps only the newest "ai_status" message per sender and leaves every other kind untouched.
     * associate keeps the last pair for a repeated key, so "newest" means last in list order.
     * Example: sender 3 has status ids 5 then 9, so 5 is dropped and 9 stays. A list with no
     * status messages comes back unchanged.
     */
    private fun dedupeStatus(list: List<MessageOut>): List<MessageOut> {
        val latest = list.filter { it.kind == "ai_status" }.associate { it.senderId to it.id }
        if (latest.isEmpty()) return list
        return list.filter { it.kind != "ai_status" || latest[it.senderId] == it.id }
    }

    fun sendMessage(text: String, loc: LocationHelper.Fix? = null, shareMode: Boolean = false) {
        val token = token() ?: return
        val room = _chatRoom.value ?: return
        val t = text.trim()
        // Blank text after trimming, or a send still in flight, is ignored. This keeps one tap
        // from posting twice.
        if (t.isEmpty() || _chatSending.value) return
        _chatSending.value = true; _chatError.value = null
        viewModelScope.launch {
            runCatching { repo.sendMessage(token, room.id, t, latitude = loc?.latitude, longitude = loc?.longitude, locationLabel = loc?.label, shareMode = if (shareMode) "share" else null) }
                .onSuccess { m ->
                    if (_chatRoom.value?.id == room.id) {
                        // Only appends when the user is still in the room the send started from.
                        // If they switched rooms meanwhile, the returned message is dropped here.
                        val msgs = _messages.value
                        // Skips the append when a message with the same id is already in the list,
                        // so the same id never shows twice.
                        if (msgs.none { it.id == m.id }) _messages.value = msgs + m
                        // Any non-blank moderation status other than "approve" shows a toast, but
                        // the message stays appended.
                        if (!m.moderationStatus.isNullOrBlank() && m.moderationStatus != "approve") postToast("内容可能被审核放行，请注意表达")
                    }
                }
                .onFailure { _chatError.value = it.message ?: "发送失败" }
            // runCatching absorbs the failure, so this reset runs after both success and failure.
            // Without it the send lock would stay on.
            _chatSending.value = false
        }
    }

    /**
     * 把 AI 角色的回复以分享形式发进当前聊天群，
     * 加 🤖 前缀并注明来源角色。
     */
    fun shareAiReplyToRoom(aiName: String, body: String) {
        val b = body.trim()
        if (b.isEmpty()) return
        val label = aiName.ifBlank { "AI" }
        // shareMode=true makes the request carry "share" as its share mode. Example: a blank
        // aiName gives "🤖 分享自 AI" followed by a blank line and the trimmed body.
        sendMessage("🤖 分享自 $label\n\n$b", shareMode = true)
    }

    private val realtime = RealtimeClient(com.calvelia.p8super.P8App.http)
    @Volatile private var wsConnected = false
    private var lastAutoRefreshAt = 0L
    private var roomsLoadedOnce = false
    private var channelsLoadedOnce = false
    private var notifNextCursor: Int? = null

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    fun clearNotice() { _notice.value = null }

    fun postToast(text: String) {
        // Any exception from creating or showing the toast is swallowed.
        runCatching { Toast.makeText(AppState.appContext, text, Toast.LENGTH_SHORT).show() }
    }

    fun postNotice(text: String) {
        // 没有任何页面或弹层打开时用首页横幅提示，否则改用 Toast
        val idle = _chatRoom.value == null && !_showMyQr.value && !_searchOpen.value && !_mailboxOpen.value &&
            !_aiTasksOpen.value && !_memoryOpen.value && !_aiManageOpen.value && _openChannel.value == null &&
            _currentPost.value == null && !_governanceOpen.value && !_applyOpen.value && !_inviteSetupOpen.value &&
            _voice.value.state == VoiceState.IDLE
        // Any new page or overlay flag must be added to the idle check above. Otherwise the banner
        // would be set while that page covers the home screen.
        if (idle) _notice.value = text else postToast(text)
    }

    fun forwardMessage(body: String, senderName: String, targetRoomId: Int) {
        val token = token() ?: return
        val b = body.trim()
        if (b.isEmpty()) return
        viewModelScope.launch {
            // Forwards go out without location or share mode. A failure only shows a toast and
            // does not touch the chat error state.
            runCatching { repo.sendMessage(token, targetRoomId, "转发自 $senderName：\n$b") }
                .onFailure { postToast(it.message ?: "转发失败") }
        }
    }

    fun resetScan() { _scanState.value = ScanState.Idle }
    fun resetImageScan() { _imageScan.value = ImageScanState.Idle }

    fun decodeImage(ctx: Context, uri: Uri) {
        _imageScan.value = ImageScanState.Working
        viewModelScope.launch {
            // Decoding runs on the IO dispatcher. A decoded result goes straight into scanLogin,
            // which applies its own repeat guard.
            val raw = withContext(Dispatchers.IO) { ScanAdapters.decodeImageUri(ctx, uri) }
            if (raw.isNullOrBlank()) _imageScan.value = ImageScanState.Error("这张图里没有识别到二维码。请确认是登录二维码图片（未被裁剪、未过度压缩）。")
            else { _imageScan.value = ImageScanState.Decoded(raw); scanLogin(ctx, raw) }
        }
    }

    fun scanLogin(ctx: Context, raw: String) {
        // Repeated scans are ignored while a login is working or has finished. Only resetScan
        // returns to a state that accepts a new scan.
        if (_scanState.value is ScanState.Working || _scanState.value is ScanState.Done) return
        val n = TokenParser.extract(raw)
        // Content that TokenParser cannot read fails at once, with no network call.
        if (n == null) { _scanState.value = ScanState.Error("无法识别二维码内容，请确认扫描的是登录二维码"); return }
        _scanState.value = ScanState.Working
        val iid = CredStore.getInstallId()
        // trim drops the stray space when MODEL is empty.
        val devName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        viewModelScope.launch {
            runCatching { repo.scanLogin(token = n, installId = iid, deviceName = devName) }
                .onSuccess { _scanState.value = ScanState.Done(it); CredStore.setAccount(it); _account.value = it; loadHome(it.accessToken); _tab.value = Tab.COMMUNITY }
                .onFailure { _scanState.value = ScanState.Error(if (it is ApiError) friendlyError("扫描登录", it) else (it.message ?: "扫码登录失败")) }
        }
    }

    fun logout(ctx: Context) {
        // The session is read before the coroutine starts, and the realtime client stops right
        // away rather than after the server logout returns.
        val t = CredStore.session; realtime.stop()
        viewModelScope.launch { if (t != null) repo.logout(t.accessToken, t.refreshToken); resetAllState() }
    }

    /**
     * Returns every flow and private field to its fresh-start value. Any new piece of per-account
     * state must be cleared here, or it will carry over into the next login.
     */
    private fun resetAllState() {
        lastAutoRefreshAt = 0L
        roomsLoadedOnce = false; channelsLoadedOnce = false; wsConnected = false
        _scanState.value = ScanState.Idle; _imageScan.value = ImageScanState.Idle
        _account.value = null; _devices.value = emptyList(); _homeError.value = null; _homeLoading.value = false
        _rooms.value = emptyList(); _roomsError.value = null
        _notificationsOpen.value = false; _notifications.value = emptyList(); _notifUnread.value = 0
        _notifError.value = null; _notifLoading.value = false; _notifHasMore.value = false; notifNextCursor = null
        _roomsLoading.value = false; _friends.value = emptyList(); _friendsError.value = null
        _messages.value = emptyList(); _chatRoom.value = null; AppState.currentRoomId = null
        _chatError.value = null; _chatSending.value = false
        _pendingAttachment.value = null; _pendingFiles.value = emptyList(); _mentions.value = emptyList()
        _members.value = emptyList(); _myAiRoles.value = emptyList(); _aiTasks.value = emptyList()
        _aiTasksOpen.value = false; _aiTasksRoleId.value = 0
        _searchHits.value = emptyList(); _searchOpen.value = false
        _mails.value = emptyList(); _mailUnread.value = 0; _mailboxOpen.value = false
        _channels.value = emptyList(); _openChannel.value = null; _posts.value = emptyList()
        _currentPost.value = null; _communityError.value = null; _communityLoading.value = false
        _inviteCodes.value = emptyMap(); _inviteExpiries.value = emptyMap()
        _showMyQr.value = false; _invite.value = null; _inviteLoading.value = false
        _inviteError.value = null; _inviteHint.value = null
        _groupApplyOpen.value = false; _groupApps.value = emptyList(); _groupApplyErr.value = null
        _groupApplyPending.value = 0; _incomingInvite.value = null; inviteQueue.clear(); seenInviteIds.clear()
        // _loggedIn is cleared last, after the other state is already empty.
        endVoiceLocally(); _tab.value = Tab.COMMUNITY; _loggedIn.value = false
    }
}
