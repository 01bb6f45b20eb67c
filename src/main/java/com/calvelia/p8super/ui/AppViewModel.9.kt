package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CreateInviteReq
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.InviteCodeStore
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.UpdateMeReq
import com.calvelia.p8super.service.P8SuperService
import com.calvelia.p8super.util.AppState
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val POLL_INTERVAL_MS = 15000L
private const val CHAT_RECONCILE_INTERVAL_MS = 30000L
private const val AUTO_REFRESH_MIN_INTERVAL_MS = 5000L

class AppViewModel : ViewModel() {
    internal var channelsLoadedOnce = false
    private var lastAutoRefreshAt = 0L
    @Volatile private var lastChatSyncAt = 0L
    private var pollJob: Job? = null
    private var pollingActive = false
    internal var postsNextCursor: Int? = null
    @Volatile private var wsConnected = false

    private val realtime = RealtimeClient()

    internal val _loggedIn = MutableStateFlow(CredStore.session != null)
    private val _homeLoading = MutableStateFlow(false)
    private val _homeError = MutableStateFlow<String?>(null)

    private val _tab = MutableStateFlow(Tab.ROOMS)
    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    private val _showMyQr = MutableStateFlow(false)

    private val _openChannel = MutableStateFlow<ChannelOut?>(null)
    private val openChannel = _openChannel.asStateFlow()

    private val _posts = MutableStateFlow<List<PostBriefOut>>(emptyList())
    private val _postsLoading = MutableStateFlow(false)
    private val _postsHasMore = MutableStateFlow(false)
    private val _currentPost = MutableStateFlow<PostOut?>(null)
    private val _communityLoading = MutableStateFlow(true)

    private val _invite = MutableStateFlow<InviteOut?>(null)
    private val _inviteError = MutableStateFlow<String?>(null)
    private val _inviteHint = MutableStateFlow<String?>(null)

    fun setActive(active: Boolean) {
        pollingActive = active
        if (active) {
            refreshMe()
            loadNotificationBadge()
            val room = _chatRoom.value
            when {
                room != null -> loadMessages(room.id)
                _tab.value == Tab.ROOMS -> loadRooms()
                _tab.value == Tab.FRIENDS -> loadFriends()
            }
        }
    }

    // While the realtime socket is up only an occasional chat resync is needed;
    // otherwise the visible screen is polled over HTTP.
    private fun startPoller() {
        // Cancelling first keeps a single poll loop running per view model.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                // The delay comes before this check, so nothing is polled in the first 15 s. An
                // inactive or logged-out state skips the tick but keeps the loop alive.
                if (!pollingActive || !_loggedIn.value) continue
                if (wsConnected) {
                    val room = _chatRoom.value
                    val now = System.currentTimeMillis()
                    // The check is strictly greater, so with 15 s ticks a resync runs at most
                    // every third tick (0, 45, 90 s and so on, timing jitter aside).
                    // lastChatSyncAt starts at 0, so the first tick with an open room always
                    // syncs.
                    if (room != null && now - lastChatSyncAt > CHAT_RECONCILE_INTERVAL_MS) {
                        lastChatSyncAt = now
                        syncRecentMessages(room.id)
                    }
                    // This skips the HTTP path below, so the notification badge is only polled
                    // while the socket is down.
                    continue
                }
                val room = _chatRoom.value
                if (room != null) {
                    loadMessages(room.id)
                } else if (!_showMyQr.value) {
                    when (_tab.value) {
                        Tab.ROOMS -> loadRooms()
                        Tab.COMMUNITY -> loadChannels()
                        Tab.FRIENDS -> loadFriends()
                        else -> {}
                    }
                }
                loadNotificationBadge()
            }
        }
    }

    private fun token(): String? = CredStore.session?.token

    internal fun handleAuthLost(msg: String) {
        // Realtime is stopped before the session is cleared. The service stop is wrapped in
        // runCatching so a failure there cannot prevent the state reset and logout.
        realtime.stop()
        CredStore.session = null
        runCatching { P8SuperService.stop(AppState.appContext) }
        resetAllState()
        _loggerInOff(msg)
    }

    private fun _loggerInOff(msg: String) {
        _homeError.value = msg
        _loggedIn.value = false
    }

    fun updateDisplayName(name: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        // With no session this returns without calling onDone.
        val s = token() ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            onDone(false, "用户名不能为空"); return
        }
        viewModelScope.launch {
            when (val r = P8SuperApi.updateMe(s, UpdateMeReq(nickname = trimmed))) {
                is ApiResult.Ok -> {
                    // The stored nickname changes only after the server accepts it, and it is
                    // stored trimmed, as sent.
                    CredStore.updateSession { it.copy(nickname = trimmed) }
                    postNotice("用户名已更新")
                    onDone(true, "")
                }
                is ApiResult.Unauthorized -> {
                    handleAuthLost(r.message)
                    onDone(false, "登录已过期")
                }
                is ApiResult.Err -> {
                    postNotice("更新失败：${r.message}")
                    onDone(false, r.message)
                }
            }
        }
    }

    fun refreshMe() {
        val session = CredStore.session ?: run { _loggedIn.value = false; return }
        // This runs before the throttle, so every call starts realtime with the current token,
        // even when the HTTP refresh below is skipped.
        realtime.start(session.token)
        val now = System.currentTimeMillis()
        // At most one profile fetch per 5 s. forceRefresh zeroes lastAutoRefreshAt to get past
        // this check.
        if (now - lastAutoRefreshAt < AUTO_REFRESH_MIN_INTERVAL_MS) return
        lastAutoRefreshAt = now
        // The throttle stamp is already set here, so a call dropped because a load is in flight
        // still uses up the 5 s window.
        if (_homeLoading.value) return
        _homeLoading.value = true
        _homeError.value = null
        viewModelScope.launch {
            when (val r = P8SuperApi.me(session.token)) {
                is ApiResult.Ok -> _homeError.value = null
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> _homeError.value = r.message
            }
            _homeLoading.value = false
        }
    }

    fun forceRefresh() {
        lastAutoRefreshAt = 0L
        refreshMe()
        loadRooms()
        loadFriends()
    }

    fun setTab(t: Tab) {
        // Reselecting the current tab is a no-op, so it neither clears the open chat or channel
        // nor reloads.
        if (_tab.value == t) return
        _tab.value = t
        _chatRoom.value = null
        AppState.currentRoomId = null
        _showMyQr.value = false
        _openChannel.value = null
        _posts.value = emptyList()
        _currentPost.value = null
        when (t) {
            Tab.ROOMS -> loadRooms()
            Tab.COMMUNITY -> loadChannels()
            Tab.FRIENDS -> loadFriends()
            Tab.ME -> refreshMe()
        }
    }

    fun openMyQr() {
        _showMyQr.value = true
        _inviteHint.value = null
        createInvite()
    }

    fun closeMyQr() {
        _showMyQr.value = false
        _invite.value = null
        _inviteError.value = null
        _inviteHint.value = null
        if (_tab.value == Tab.FRIENDS) loadFriends()
    }

    fun loadChannels() {
        val s = token() ?: return
        // The spinner shows only until the first successful load. Later refreshes update silently,
        // and a failed first load keeps showing it next time.
        if (!channelsLoadedOnce) _communityLoading.value = true
        viewModelScope.launch {
            when (val r = P8SuperApi.listChannels(s)) {
                is ApiResult.Ok -> {
                    rememberChannelIds(r.value.map { it.roomId })
                    channelsLoadedOnce = true
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
            _communityLoading.value = false
        }
    }

    fun toggleChannelPin(c: ChannelOut) {
        val s = token() ?: return
        viewModelScope.launch {
            // The new state is the inverse of the snapshot in c, so the list is reloaded
            // afterwards to show the server's value.
            when (val r = P8SuperApi.pinChannel(s, c.roomId, !c.pinned)) {
                is ApiResult.Ok -> loadChannels()
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun openChannel(c: ChannelOut) {
        _openChannel.value = c
        rememberChannelIds(listOf(c.roomId))
        _currentPost.value = null
        loadInviteCode(c.roomId)
        loadPosts(c.roomId)
    }

    fun closeChannel() {
        _openChannel.value = null
        _posts.value = emptyList()
    }

    private val _inviteCodes = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteCodes: StateFlow<Map<Int, String>> = _inviteCodes.asStateFlow()
    private val _inviteExpiries = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteExpiries: StateFlow<Map<Int, String>> = _inviteExpiries.asStateFlow()

    fun loadInviteCode(roomId: Int) {
        val code = InviteCodeStore.code(roomId) ?: return
        _inviteCodes.update { it + (roomId to code) }
        // An expiry is added only when one is saved. A room without one keeps any entry it already
        // had in the map.
        InviteCodeStore.expiry(roomId)?.let { expiry ->
            _inviteExpiries.update { it + (roomId to expiry) }
        }
    }

    // An unparsable expiry counts as not expired.
    private fun isSavedInviteExpired(roomId: Int): Boolean {
        val expiry = InviteCodeStore.expiry(roomId) ?: return false
        // Instant.parse accepts only ISO-8601 instants, for example with a trailing Z. Anything
        // else throws and is treated as not expired.
        return runCatching { Instant.parse(expiry).isBefore(Instant.now()) }.getOrDefault(false)
    }

    fun generateChannelInviteCode(roomId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            postNotice("正在生成邀请码…")
            val req = CreateInviteReq(audience = "anyone", maxUses = 0)
            when (val r = P8SuperApi.createChannelInvite(t, roomId, req)) {
                is ApiResult.Ok -> {
                    val token = r.value.token
                    // A blank token is neither saved nor shown.
                    if (token.isBlank()) {
                        postNotice("邀请码生成失败：服务端未返回 token")
                        return@launch
                    }
                    InviteCodeStore.save(roomId, token, r.value.deepLink, r.value.expiresAt)
                    _inviteCodes.update { it + (roomId to token) }
                    if (r.value.expiresAt.isNotBlank()) {
                        _inviteExpiries.update { it + (roomId to r.value.expiresAt) }
                    }
                    postNotice("邀请码已生成并保存在本机")
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun sendChannelInviteToFriend(friendAccountId: Int, roomId: Int, channelName: String) {
        val s = token() ?: return
        val code = InviteCodeStore.code(roomId)
        if (code.isNullOrBlank()) {
            postNotice("请先生成邀请码"); return
        }
        if (isSavedInviteExpired(roomId)) {
            postNotice("邀请码已过期，请重新生成"); return
        }
        // Without a saved link the code stands in for it, so the message carries the code twice:
        // name, code, code.
        val link = InviteCodeStore.link(roomId)?.takeIf { it.isNotBlank() } ?: code
        viewModelScope.launch {
            val text = "$channelName\n$link\n$code"
            when (val r = P8SuperApi.sendFriendMessage(s, friendAccountId, text)) {
                is ApiResult.Ok -> {}
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun leaveChannel(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.leaveChannel(s, roomId)) {
                is ApiResult.Ok -> {
                    closeChannel()
                    loadChannels()
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun loadPosts(roomId: Int) {
        val s = token() ?: return
        // A null cursor asks for the first page, and the result replaces the list rather than
        // appending.
        postsNextCursor = null
        _postsLoading.value = true
        viewModelScope.launch {
            when (val r = P8SuperApi.listPosts(s, roomId, null)) {
                is ApiResult.Ok -> {
                    _posts.value = r.value.items
                    postsNextCursor = r.value.nextCursor
                    _postsHasMore.value = r.value.nextCursor != null
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
            _postsLoading.value = false
        }
    }

    fun loadMorePosts(roomId: Int) {
        val s = token() ?: return
        // This blocks overlapping page loads and requests past the last page.
        if (_postsLoading.value || !_postsHasMore.value) return
        // If the server gave no cursor, the last post's messageId is used. With neither, nothing
        // is loaded.
        val cursor = postsNextCursor ?: _posts.value.lastOrNull()?.messageId ?: return
        _postsLoading.value = true
        viewModelScope.launch {
            when (val r = P8SuperApi.listPosts(s, roomId, cursor)) {
                is ApiResult.Ok -> {
                    // Pages are appended without de-duplication.
                    _posts.value = _posts.value + r.value.items
                    postsNextCursor = r.value.nextCursor
                    _postsHasMore.value = r.value.nextCursor != null
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
            // Loading is cleared on every outcome, so a failed page can be retried.
            _postsLoading.value = false
        }
    }
}
