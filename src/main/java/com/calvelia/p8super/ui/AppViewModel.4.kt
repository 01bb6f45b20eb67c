package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.ChannelInviteOut
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.SearchAllOut
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.TaskOut
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Channel invites, search, favorites and side-panel state, and the actions that drive them.
// Declared elsewhere in this class and used here:
// private fun token(): String?
// internal fun handleAuthLost(msg: String)
// fun setTab(t: Tab)
// fun loadChannels()
// fun loadPosts(roomId: Int)
// fun openPost(messageId: Int, onError: ((String) -> Unit)?)
// fun loadRooms()
// fun openRoom(roomId: Int)
// fun openRoom(room: RoomOut)
// private fun enterChat(room: RoomOut, scrollToMessageId: Int?, aroundSeq: Int)
// fun postNotice(s: String)
class AppViewModel : ViewModel() {
    fun aiWriteChannel(roomId: Int, title: String?, instruction: String) {
        val tk = token() ?: return
        viewModelScope.launch {
            // Shows a notice before the request and a second one once it succeeds.
            postNotice("AI 正在写…")
            when (val r = P8SuperApi.aiWriteChannel(tk, roomId, title, instruction)) {
                is ApiResult.Ok -> { postNotice("AI 已写好，正在审核"); loadPosts(roomId) }
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    fun createPost(roomId: Int, body: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        val tk = token() ?: return
        // The body is sent trimmed. A blank body or missing token returns without calling onDone.
        val b = body.trim()
        if (b.isEmpty()) return
        viewModelScope.launch {
            when (val r = P8SuperApi.createPost(tk, roomId, b)) {
                is ApiResult.Ok -> { onDone(true, "已发到频道"); loadPosts(roomId) }
                is ApiResult.Err -> onDone(false, r.message)
                is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false, r.message) }
            }
        }
    }

    /**
     * Public entry to postNotice.
     */
    fun showNotice(msg: String) = postNotice(msg)

    private val _inviteSetupOpen = MutableStateFlow(false)
    val inviteSetupOpen: StateFlow<Boolean> = _inviteSetupOpen
    private val _channelInvite = MutableStateFlow<ChannelInviteOut?>(null)
    val channelInvite: StateFlow<ChannelInviteOut?> = _channelInvite

    /**
     * Clears any earlier invite so the setup panel starts without a result.
     */
    fun openInviteSetup(@Suppress("UNUSED_PARAMETER") roomId: Int) {
        _channelInvite.value = null
        _inviteSetupOpen.value = true
    }

    fun closeInviteSetup() { _inviteSetupOpen.value = false }

    /**
     * Unlike closeInviteSetup, this also drops the created invite.
     */
    fun clearChannelInvite() {
        _channelInvite.value = null
        _inviteSetupOpen.value = false
    }

    fun createChannelInvite(roomId: Int, audience: String = "anyone", audienceAccountId: Int? = null, audienceRoomId: Int? = null, maxUses: Int = 0) {
        val tk = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.createChannelInvite(tk, roomId, audience, audienceAccountId, audienceRoomId, maxUses)) {
                is ApiResult.Ok -> _channelInvite.value = r.data
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    fun redeemChannelInvite(inviteToken: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        val tk = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.redeemChannelInvite(tk, inviteToken)) {
                is ApiResult.Ok -> onDone(true, "")
                is ApiResult.Err -> onDone(false, r.message)
                is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false, r.message) }
            }
        }
    }

    private val _searchOpen  = MutableStateFlow(false)
    val searchOpen: StateFlow<Boolean> = _searchOpen
    /**
     * Opening search also hides the AI task panel and clears its tasks and role, plus every
     * earlier result, error and fallback flag, so the panel never shows stale content.
     */
    fun openSearch()  { _searchOpen.value = true; _aiTasks.value = emptyList(); _aiTasksOpen.value = false; _aiTasksRoleId.value = 0; _searchHits.value = emptyList(); _searchAll.value = null; _searchError.value = null; _searchFallback.value = false }
    fun closeSearch() { _searchOpen.value = false }

    private val _searchHits  = MutableStateFlow<List<SearchHitOut>>(emptyList())
    val searchHits: StateFlow<List<SearchHitOut>> = _searchHits
    private val _searching   = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching
    private val _searchAll   = MutableStateFlow<SearchAllOut?>(null)
    val searchAll: StateFlow<SearchAllOut?> = _searchAll
    private val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError
    private val _searchFallback = MutableStateFlow(false)
    val searchFallback: StateFlow<Boolean> = _searchFallback

    fun searchAll(q: String) {
        val tk = token() ?: return
        val query = q.trim()
        // An empty query clears results, error and fallback without a request and leaves the
        // searching flag as it is.
        if (query.isEmpty()) { _searchAll.value = null; _searchError.value = null; _searchFallback.value = false; return }
        _searching.value = true
        _searchError.value = null
        _searchFallback.value = false
        viewModelScope.launch {
            when (val r = P8SuperApi.searchAll(tk, query)) {
                is ApiResult.Ok -> _searchAll.value = r.data
                is ApiResult.Err -> _searchError.value = r.message
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
            // Cleared after every outcome, including Unauthorized.
            _searching.value = false
        }
    }

    fun searchMessages(q: String) {
        val tk = token() ?: return
        val query = q.trim()
        // An empty query clears hits only and makes no request.
        if (query.isEmpty()) { _searchHits.value = emptyList(); return }
        _searching.value = true
        viewModelScope.launch {
            when (val r = P8SuperApi.searchMessages(tk, query)) {
                is ApiResult.Ok -> _searchHits.value = r.data
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
            _searching.value = false
        }
    }

    fun openSearchPost(roomId: Int, messageId: Int, onError: ((String) -> Unit)? = null) {
        // Close search first, then open the post.
        closeSearch()
        // The open channel changes only if the room is already in the loaded channel list; the
        // post is opened either way.
        _channels.value.firstOrNull { it.roomId == roomId }?.let { _openChannel.value = it }
        openPost(messageId, onError)
    }

    private val _favoritesOpen = MutableStateFlow(false)
    private val _favorites = MutableStateFlow<List<FavoritePostOut>>(emptyList())
    private val _favoritesLoading = MutableStateFlow(false)
    private val _favoritesError = MutableStateFlow<String?>(null)

    fun openFavorites() { _favoritesOpen.value = true; loadFavorites() }
    fun closeFavorites() { _favoritesOpen.value = false }

    fun loadFavorites() {
        val tk = token() ?: return
        // A call made while a load is running is dropped, not queued.
        if (_favoritesLoading.value) return
        _favoritesLoading.value = true
        _favoritesError.value = null
        viewModelScope.launch {
            when (val r = P8SuperApi.listFavorites(tk)) {
                is ApiResult.Ok -> _favorites.value = r.data
                is ApiResult.Err -> _favoritesError.value = r.message
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
            _favoritesLoading.value = false
        }
    }

    fun openFavoritePost(p: FavoritePostOut) {
        _favoritesOpen.value = false
        openSearchPost(p.roomId, p.messageId) { msg ->
            if (isPostMissingError(msg)) postNotice("该文章已不存在，已刷新收藏列表")
            else postNotice("打开文章失败：$msg")
            // The panel was closed before navigating; on failure it reopens and refreshes, so a
            // post that no longer exists drops out of the list.
            _favoritesOpen.value = true
            loadFavorites()
        }
    }

    fun removeFavorite(p: FavoritePostOut) {
        val tk = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.removeFavorite(tk, p.messageId)) {
                is ApiResult.Ok -> loadFavorites()
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    /**
     * Matches on the error text alone, so any message containing "404", "not found" (in any case)
     * or "不存在" counts as a missing post.
     */
    private fun isPostMissingError(message: String): Boolean {
        val m = message.lowercase()
        return m.contains("404") || m.contains("not found") || m.contains("不存在")
    }

    fun openSearchPerson(accountId: Int) {
        // Non-positive ids are ignored before any UI change. Search is closed and the tab switched
        // before the token check, so this still happens when no token exists.
        if (accountId <= 0) return
        closeSearch()
        setTab(Tab.ROOMS)
        val tk = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.openDm(tk, accountId)) {
                is ApiResult.Ok -> openRoom(r.data)
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    fun openSearchSpace(roomId: Int, isChannel: Boolean) {
        closeSearch()
        if (isChannel) {
            // If the channel is already known, it opens and the function returns here. The
            // coroutine below runs only on a miss: it reloads once, looks again and posts a notice
            // if the channel is still absent.
            _channels.value.firstOrNull { it.roomId == roomId }?.let { _openChannel.value = it; return }
            viewModelScope.launch {
                loadChannels()
                _channels.value.firstOrNull { it.roomId == roomId }
                    ?.let { _openChannel.value = it }
                    ?: postNotice("频道不存在或你暂无权限")
            }
            return
        }
        setTab(Tab.ROOMS)
        openRoom(roomId)
    }

    fun openFromSearch(hit: SearchHitOut) {
        closeSearch()
        setTab(Tab.ROOMS)
        viewModelScope.launch {
            // Reload the room list once if the room isn't known yet.
            val room = _rooms.value.firstOrNull { it.id == hit.roomId }
                ?: run {
                    loadRooms()
                    _rooms.value.firstOrNull { it.id == hit.roomId }
                }
            if (room == null) {
                postNotice("会话不存在或你已退出该会话")
                return@launch
            }
            // The message id and seq let the chat open around the hit instead of at the latest
            // messages.
            enterChat(room, hit.messageId, hit.seq)
        }
    }

    private val _mailboxOpen = MutableStateFlow(false)
    val mailboxOpen: StateFlow<Boolean> = _mailboxOpen
    private val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    val mails: StateFlow<List<MailOut>> = _mails
    private val _backendVersion = MutableStateFlow("")
    val backendVersion: StateFlow<String> = _backendVersion

    private val _notificationsOpen = MutableStateFlow(false)
    val notificationsOpen: StateFlow<Boolean> = _notificationsOpen
    private val _notifications = MutableStateFlow<List<NotificationOut>>(emptyList())
    val notifications: StateFlow<List<NotificationOut>> = _notifications
    private val _notifUnread = MutableStateFlow(0)
    val notifUnread: StateFlow<Int> = _notifUnread
    private val _notifLoading = MutableStateFlow(false)
    val notifLoading: StateFlow<Boolean> = _notifLoading
    private val _notifError = MutableStateFlow("")
    val notifError: StateFlow<String> = _notifError
    private val _notifHasMore = MutableStateFlow(false)
    val notifHasMore: StateFlow<Boolean> = _notifHasMore

    private val _aiTasksOpen = MutableStateFlow(false)
    val aiTasksOpen: StateFlow<Boolean> = _aiTasksOpen
    private val _aiTasksRoleId = MutableStateFlow(0)
    /**
     * Recomputed only when the role id changes, not when the room list does, so a name added to
     * _rooms later shows up only after the id is set again. Eager start gives the UI a value
     * before anything collects it, and an unmatched id falls back to the "成员" placeholder.
     */
    val aiTasksRoleName: StateFlow<String> = _aiTasksRoleId.map { roleId ->
        _rooms.value.firstOrNull { it.kind == "ai" && it.roleId == roleId }?.peerUsername ?: "成员"
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "成员")
    private val _aiTasks = MutableStateFlow<List<TaskOut>>(emptyList())
    val aiTasks: StateFlow<List<TaskOut>> = _aiTasks

}
