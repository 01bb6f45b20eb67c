package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.LocationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    // ===== 版本更新 =====
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()
    val updateOpen: StateFlow<Boolean> = _updateOpen.asStateFlow()
    val latestUpdate: StateFlow<AppUpdateInfo?> = _latestUpdate.asStateFlow()
    val updateChecking: StateFlow<Boolean> = _updateChecking.asStateFlow()
    val updateError: StateFlow<String?> = _updateError.asStateFlow()
    val updateDownloading: StateFlow<Boolean> = _updateDownloading.asStateFlow()
    val updateProgress: StateFlow<Int> = _updateProgress.asStateFlow()
    val downloadedApkPath: StateFlow<String?> = _downloadedApk.asStateFlow()
    val autoUpdate: StateFlow<Boolean> = _autoUpdate.asStateFlow()
    // ===== 我的收藏 =====
    val favoritesOpen: StateFlow<Boolean> = _favoritesOpen.asStateFlow()
    val favoritePosts: StateFlow<List<FavoritePostOut>> = _favoritePosts.asStateFlow()
    val favoritesLoading: StateFlow<Boolean> = _favoritesLoading.asStateFlow()
    val favoritesError: StateFlow<String?> = _favoritesError.asStateFlow()

    // 已知的频道房间 id（持久化到 CredStore），频道列表尚未加载时用它判断通知
    private val knownChannelIds: MutableSet<Int> = CredStore.knownChannelRoomIds.toMutableSet()

    /**
     * Writes to CredStore only when the set actually grew, so repeated or duplicate ids cost no
     * write. For example, known {1, 2} plus [2, 3] grows from 2 to 3 entries and is saved once;
     * adding [2] again saves nothing.
     */
    private fun rememberChannelIds(ids: Collection<Int>) {
        val size = knownChannelIds.size
        knownChannelIds.addAll(ids)
        if (knownChannelIds.size != size) {
            CredStore.knownChannelRoomIds = knownChannelIds.toSet()
        }
    }

    /**
     * Once the live channel list has loaded, only its room ids count, even if the persisted set
     * holds more. The persisted ids are used only while that list is empty.
     */
    private fun channelRoomIdsForNotify(): Set<Int> =
        if (_channels.value.isNotEmpty()) _channels.value.map { it.roomId }.toSet()
        else knownChannelIds.toSet()

    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()
    val account: StateFlow<AccountOut?> = _account.asStateFlow()
    val devices: StateFlow<List<DeviceOut>> = _devices.asStateFlow()
    val homeLoading: StateFlow<Boolean> = _homeLoading.asStateFlow()
    val homeError: StateFlow<String?> = _homeError.asStateFlow()
    val tab: StateFlow<Tab> = _tab.asStateFlow()
    val chatRoom: StateFlow<RoomOut?> = _chatRoom.asStateFlow()
    val showMyQr: StateFlow<Boolean> = _showMyQr.asStateFlow()
    // ===== 社区（频道列表 + 帖子 + 评论）=====
    private val _channels = MutableStateFlow<List<ChannelOut>>(emptyList())
    val channels: StateFlow<List<ChannelOut>> = _channels.asStateFlow()
    val openChannel: StateFlow<ChannelOut?> = _openChannel.asStateFlow()
    val posts: StateFlow<List<PostBriefOut>> = _posts.asStateFlow()
    val postsLoading = _postsLoading.asStateFlow()
    val postsHasMore = _postsHasMore.asStateFlow()
    private val _currentPost = MutableStateFlow<PostOut?>(null)            // 帖子详情
    val currentPost: StateFlow<PostOut?> = _currentPost.asStateFlow()
    val communityError: StateFlow<String?> = _communityError.asStateFlow()
    val communityLoading: StateFlow<Boolean> = _communityLoading.asStateFlow()
    val postComments: StateFlow<List<CommentOut>> = _postComments.asStateFlow()
    val commentsLoading: StateFlow<Boolean> = _commentsLoading.asStateFlow()
    val commentsHasMore: StateFlow<Boolean> = _commentsHasMore.asStateFlow()
    val commentSending: StateFlow<Boolean> = _commentSending.asStateFlow()
    val postCommentError: StateFlow<String?> = _postCommentError.asStateFlow()
    val subscribedChannelIds: StateFlow<Set<Int>> = _subscribedChannelIds.asStateFlow()
    // 房间 AI：总结 / 问答
    val roomSummary: StateFlow<AiSummaryOut?> = _roomSummary.asStateFlow()
    val roomSummaryLoading: StateFlow<Boolean> = _roomSummaryLoading.asStateFlow()
    val roomSummaryError: StateFlow<String?> = _roomSummaryError.asStateFlow()
    val roomAsk: StateFlow<AiAskOut?> = _roomAsk.asStateFlow()
    val roomAsking: StateFlow<Boolean> = _roomAsking.asStateFlow()
    val roomAskError: StateFlow<String?> = _roomAskError.asStateFlow()

    // 帖子面板 AI 导览
    val postGuide: StateFlow<AiSummaryOut?> = _postGuide.asStateFlow()
    val postGuideLoading: StateFlow<Boolean> = _postGuideLoading.asStateFlow()
    val postGuideError: StateFlow<String?> = _postGuideError.asStateFlow()

    // 手动选城覆盖当前定位
    private val _locationLabel = MutableStateFlow(CredStore.manualPlaceName ?: "")
    val locationLabel: StateFlow<String> = _locationLabel.asStateFlow()

    /**
     * A manual place always wins, and a blank stored name counts as none. Otherwise the label
     * depends only on whether a GPS fix was passed in.
     */
    fun refreshLocationLabel(gps: LocationHelper.Fix?) {
        val manual = CredStore.manualPlaceName
        _locationLabel.value = if (manual.isNullOrBlank()) {
            if (gps != null) "设备定位" else "选城市"
        } else manual
    }

    /**
     * The stored values are written before the label changes, so a later refreshLocationLabel
     * keeps the same name.
     */
    fun setManualPlace(name: String, lat: Double, lon: Double) {
        CredStore.manualPlaceName = name
        CredStore.manualPlaceLat = lat
        CredStore.manualPlaceLon = lon
        _locationLabel.value = name
    }

    /**
     * Only the name decides whether a manual place is in effect here, so clearing it is enough.
     * The label stays empty until refreshLocationLabel runs again.
     */
    fun clearManualPlace() {
        CredStore.manualPlaceName = null
        _locationLabel.value = ""
    }

    val myAiRoles: StateFlow<List<AiRoleOut>> = _myAiRoles.asStateFlow()
    val aiQuota: StateFlow<Int?> = _aiQuota.asStateFlow()
    val members: StateFlow<List<MemberOut>> = _members.asStateFlow()
    val mentions: StateFlow<List<Int>> = _mentions.asStateFlow()
    val rooms: StateFlow<List<RoomOut>> = _rooms.asStateFlow()
    val roomsLoading: StateFlow<Boolean> = _roomsLoading.asStateFlow()
    val roomsError: StateFlow<String?> = _roomsError.asStateFlow()
    val friends: StateFlow<List<FriendOut>> = _friends.asStateFlow()
    val friendsError: StateFlow<String?> = _friendsError.asStateFlow()
    val invite: StateFlow<InviteOut?> = _invite.asStateFlow()
    val inviteLoading: StateFlow<Boolean> = _inviteLoading.asStateFlow()
    val inviteError: StateFlow<String?> = _inviteError.asStateFlow()
    val inviteHint: StateFlow<String?> = _inviteHint.asStateFlow()
    val messages: StateFlow<List<MessageOut>> = _messages.asStateFlow()
    val chatSending: StateFlow<Boolean> = _chatSending.asStateFlow()
    val chatError: StateFlow<String?> = _chatError.asStateFlow()
    val messagesLoading: StateFlow<Boolean> = _messagesLoading.asStateFlow()
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()
    private val _pendingScrollMessageId = MutableStateFlow<Int?>(null)
    val pendingScrollMessageId: StateFlow<Int?> = _pendingScrollMessageId.asStateFlow()

    /**
     * The scroll target is one-shot. Reset it after scrolling so a recomposition does not jump
     * back to the same message.
     */
    fun consumeScrollTarget() {
        _pendingScrollMessageId.value = null
    }

    private val _replyTarget = MutableStateFlow<MessageOut?>(null)
    val replyTarget: StateFlow<MessageOut?> = _replyTarget.asStateFlow()
    // 多媒体上传中状态 + 输入栏待发送附件
    val mediaUploading: StateFlow<Boolean> = _mediaUploading.asStateFlow()
    val pendingAttachment: StateFlow<PendingAttachment?> = _pendingAttachment.asStateFlow()
    val pendingFiles: StateFlow<List<PendingAttachment>> = _pendingFiles.asStateFlow()

    fun setReplyTarget(m: MessageOut) {
        _replyTarget.value = m
    }

    fun clearReplyTarget() {
        _replyTarget.value = null
    }

    private val _applyOpen = MutableStateFlow(false)
    val applyOpen: StateFlow<Boolean> = _applyOpen.asStateFlow()
    val channelApps: StateFlow<List<ChannelApplicationOut>> = _channelApps.asStateFlow()
    private val _applyErr = MutableStateFlow<String?>(null)
    val applyErr: StateFlow<String?> = _applyErr.asStateFlow()

    /**
     * The old error is cleared before reloading so a previous failure is not shown against the new
     * load.
     */
    fun openApply() {
        _applyOpen.value = true
        _applyErr.value = null
        loadChannelApps()
    }

    fun closeApply() {
        _applyOpen.value = false
    }

    fun clearApplyErr() {
        _applyErr.value = null
    }

    /**
     * With no token this does nothing. On Err the previous list is kept and only the error is set.
     */
    fun loadChannelApps() {
        val t = token() ?: return
        viewModelScope.launch {
            // Every ApiResult case is handled. Unauthorized goes to handleAuthLost instead of
            // being shown as an apply error.
            when (val r = P8SuperApi.listChannelApplications(t)) {
                is ApiResult.Ok -> _channelApps.value = r.data
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> _applyErr.value = r.message
            }
        }
    }

    /**
     * With no token this returns without calling onDone. On success loadChannelApps starts its own
     * coroutine, so onDone(true) runs before the refreshed list arrives.
     */
    fun applyChannel(
        title: String,
        purpose: String,
        kind: String,
        targetRoomId: Int? = null,
        onDone: (Boolean) -> Unit = {},
    ) {
        val t = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.applyChannel(t, title, purpose, kind, targetRoomId)) {
                is ApiResult.Ok -> {
                    loadChannelApps()
                    onDone(true)
                }
                is ApiResult.Unauthorized -> {
                    handleAuthLost(r.message)
                    onDone(false)
                }
                is ApiResult.Err -> {
                    _applyErr.value = r.message
                    onDone(false)
                }
            }
        }
    }

    /**
     * An empty or whitespace-only body returns without a request and without calling onDone. The
     * trimmed text is what gets sent.
     */
    fun updatePost(messageId: Int, body: String, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val text = body.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            when (val r = P8SuperApi.updatePost(t, messageId, text)) {
                is ApiResult.Ok -> onDone(true)
                is ApiResult.Unauthorized -> {
                    handleAuthLost(r.message)
                    onDone(false)
                }
                is ApiResult.Err -> {
                    postToast(r.message)
                    onDone(false)
                }
            }
        }
    }

    /**
     * The refresh reuses the room of the post currently open. If no post is open, the delete
     * succeeds but no list is reloaded.
     */
    fun deletePost(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.deletePost(t, messageId)) {
                is ApiResult.Ok -> _currentPost.value?.let { loadPosts(it.roomId) }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postToast(r.message)
            }
        }
    }

    /**
     * The reason must be at least 2 characters after trimming. For example, " a " becomes "a"
     * (length 1) and is rejected without a request. Unlike the empty case in updatePost,
     * onDone(false) is still called here.
     */
    fun reportPost(messageId: Int, reason: String, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val text = reason.trim()
        if (text.length < 2) {
            postToast("理由至少 2 个字")
            onDone(false)
            return
        }
        viewModelScope.launch {
            when (val r = P8SuperApi.reportPost(t, messageId, text)) {
                is ApiResult.Ok -> onDone(true)
                is ApiResult.Unauthorized -> {
                    handleAuthLost(r.message)
                    onDone(false)
                }
                is ApiResult.Err -> {
                    postToast(r.message)
                    onDone(false)
                }
            }
        }
    }

    /**
     * The first notice is posted before the request, so it shows while the call runs. On success
     * the list of the open post's room is reloaded and the post is reopened so the organized body
     * is shown. The instruction is sent as given, without trimming.
     */
    fun aiOrganizePost(messageId: Int, instruction: String) {
        val t = token() ?: return
        viewModelScope.launch {
            postNotice("AI 正在整理…")
            when (val r = P8SuperApi.aiOrganizePost(t, messageId, instruction)) {
                is ApiResult.Ok -> {
                    postNotice("已整理并提交审核")
                    _currentPost.value?.let { loadPosts(it.roomId) }
                    openPost(messageId)
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }
}
