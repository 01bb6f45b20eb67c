package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.AiTaskOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.AppealOut
import com.calvelia.p8super.data.AttachmentOut
import com.calvelia.p8super.data.ChannelAppOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.LedgerOut
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.MentionOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.SearchAllOut
import com.calvelia.p8super.data.SearchHitOut
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppViewModel : ViewModel() {
    private val _updateOpen = MutableStateFlow(false)
    val updateOpen = _updateOpen.asStateFlow()
    private val _latestUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val latestUpdate = _latestUpdate.asStateFlow()
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking = _updateChecking.asStateFlow()
    private val _updateError = MutableStateFlow<String?>(null)
    val updateError = _updateError.asStateFlow()
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading = _updateDownloading.asStateFlow()
    private val _updateProgress = MutableStateFlow(0)
    val updateProgress = _updateProgress.asStateFlow()
    private val _downloadedApkPath = MutableStateFlow<String?>(null)
    val downloadedApkPath = _downloadedApkPath.asStateFlow()
    /**
     * Read from CredStore once, when the ViewModel is built. Later changes to the stored flag show
     * up here only if this flow is set again.
     */
    private val _autoUpdate = MutableStateFlow(CredStore.autoUpdateEnabled)
    val autoUpdate = _autoUpdate.asStateFlow()


    private val _favoritesOpen = MutableStateFlow(false)
    val favoritesOpen = _favoritesOpen.asStateFlow()
    private val _favoritePosts = MutableStateFlow<List<FavoritePostOut>>(emptyList())
    val favoritePosts = _favoritePosts.asStateFlow()
    private val _favoritesLoading = MutableStateFlow(false)
    val favoritesLoading = _favoritesLoading.asStateFlow()
    private val _favoritesError = MutableStateFlow<String?>(null)
    val favoritesError = _favoritesError.asStateFlow()

    // Notify guard: channel room ids seen in a previous load.
    private val knownChannelIds: MutableSet<Int> = CredStore.knownChannelRoomIds.toMutableSet()


    /**
     * With ignoreUnknownKeys, extra fields in a response are skipped instead of failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The client runs on viewModelScope, so its work is cancelled together with the ViewModel. It
     * has to be declared above the init block, because setupRealtime uses it there.
     */
    private val realtime = RealtimeClient(viewModelScope)

    /**
     * Starts from the stored login flag. The poller checks this value on every pass.
     */
    private val _loggedIn = MutableStateFlow(CredStore.loggedIn)
    val loggedIn = _loggedIn.asStateFlow()


    private val _account = MutableStateFlow<AccountOut?>(null)
    val account = _account.asStateFlow()

    // 我的設備列表。
    private val _devices = MutableStateFlow<List<DeviceOut>>(emptyList())
    val devices = _devices.asStateFlow()

    private val _homeLoading = MutableStateFlow(false)
    val homeLoading = _homeLoading.asStateFlow()
    private val _homeError = MutableStateFlow<String?>(null)
    val homeError = _homeError.asStateFlow()

    private val _tab = MutableStateFlow(Tab.COMMUNITY)
    val tab = _tab.asStateFlow()



    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    val chatRoom = _chatRoom.asStateFlow()
    private val _showMyQr = MutableStateFlow(false)
    val showMyQr = _showMyQr.asStateFlow()

    // ===== 社群 tab =====
    private val _channels = MutableStateFlow<List<ChannelOut>>(emptyList())
    val channels = _channels.asStateFlow()
    private val _openChannel = MutableStateFlow<ChannelOut?>(null)
    val openChannel = _openChannel.asStateFlow()
    private val _posts = MutableStateFlow<List<PostBriefOut>>(emptyList())
    val posts = _posts.asStateFlow()
    private val _postsLoading = MutableStateFlow(false)
    val postsLoading = _postsLoading.asStateFlow()
    private val _postsHasMore = MutableStateFlow(false)
    val postsHasMore = _postsHasMore.asStateFlow()
    private val _currentPost = MutableStateFlow<PostOut?>(null)
    val currentPost = _currentPost.asStateFlow()
    private val _communityError = MutableStateFlow<String?>(null)
    val communityError = _communityError.asStateFlow()
    private val _communityLoading = MutableStateFlow(false)
    val communityLoading = _communityLoading.asStateFlow()

    // 留言區（文章詳情底下）。
    private val _postComments = MutableStateFlow<List<CommentOut>>(emptyList())
    val postComments = _postComments.asStateFlow()
    private val _commentsLoading = MutableStateFlow(false)
    val commentsLoading = _commentsLoading.asStateFlow()
    private val _commentsHasMore = MutableStateFlow(false)
    val commentsHasMore = _commentsHasMore.asStateFlow()
    private val _commentSending = MutableStateFlow(false)
    val commentSending = _commentSending.asStateFlow()
    private val _postCommentError = MutableStateFlow<String?>(null)
    val postCommentError = _postCommentError.asStateFlow()

    // 已訂閱的頻道 id。
    private val _subscribedChannelIds = MutableStateFlow<Set<Int>>(emptySet())
    val subscribedChannelIds = _subscribedChannelIds.asStateFlow()

    // 對話摘要。
    private val _roomSummary = MutableStateFlow<AiSummaryOut?>(null)
    val roomSummary = _roomSummary.asStateFlow()
    private val _roomSummaryLoading = MutableStateFlow(false)
    val roomSummaryLoading = _roomSummaryLoading.asStateFlow()
    private val _roomSummaryError = MutableStateFlow<String?>(null)
    val roomSummaryError = _roomSummaryError.asStateFlow()

    // 詢問模型。
    private val _roomAsk = MutableStateFlow<AiAskOut?>(null)
    val roomAsk = _roomAsk.asStateFlow()
    private val _roomAsking = MutableStateFlow(false)
    val roomAsking = _roomAsking.asStateFlow()
    private val _roomAskError = MutableStateFlow<String?>(null)
    val roomAskError = _roomAskError.asStateFlow()

    // 廣場發文導引。
    private val _postGuide = MutableStateFlow<AiSummaryOut?>(null)
    val postGuide = _postGuide.asStateFlow()
    private val _postGuideLoading = MutableStateFlow(false)
    val postGuideLoading = _postGuideLoading.asStateFlow()
    private val _postGuideError = MutableStateFlow<String?>(null)
    val postGuideError = _postGuideError.asStateFlow()

    // 目前位置標籤。
    private val _locationLabel = MutableStateFlow("")
    val locationLabel = _locationLabel.asStateFlow()

    // ===== 對話 tab =====
    // 已安裝的 AI 角色。
    private val _myAiRoles = MutableStateFlow<List<AiRoleOut>>(emptyList())
    val myAiRoles = _myAiRoles.asStateFlow()
    private val _aiQuota = MutableStateFlow(1)
    val aiQuota = _aiQuota.asStateFlow()
    private val _members = MutableStateFlow<List<MemberOut>>(emptyList())
    val members = _members.asStateFlow()
    private val _mentions = MutableStateFlow<List<MentionOut>>(emptyList())
    val mentions = _mentions.asStateFlow()
    private val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())
    val rooms = _rooms.asStateFlow()
    private val _roomsLoading = MutableStateFlow(false)
    val roomsLoading = _roomsLoading.asStateFlow()
    private val _roomsError = MutableStateFlow<String?>(null)
    val roomsError = _roomsError.asStateFlow()
    private val _friends = MutableStateFlow<List<FriendOut>>(emptyList())
    val friends = _friends.asStateFlow()
    private val _friendsError = MutableStateFlow<String?>(null)
    val friendsError = _friendsError.asStateFlow()
    private val _invite = MutableStateFlow<InviteOut?>(null)
    val invite = _invite.asStateFlow()
    private val _inviteLoading = MutableStateFlow(false)
    val inviteLoading = _inviteLoading.asStateFlow()
    private val _inviteError = MutableStateFlow<String?>(null)
    val inviteError = _inviteError.asStateFlow()
    private val _inviteHint = MutableStateFlow<String?>(null)
    val inviteHint = _inviteHint.asStateFlow()
    private val _messages = MutableStateFlow<List<MessageOut>>(emptyList())
    val messages = _messages.asStateFlow()
    private val _chatSending = MutableStateFlow(false)
    val chatSending = _chatSending.asStateFlow()
    private val _chatError = MutableStateFlow<String?>(null)
    val chatError = _chatError.asStateFlow()
    // 訊息載入中。
    private val _messagesLoading = MutableStateFlow(false)
    val messagesLoading = _messagesLoading.asStateFlow()

    // 向上捲載入較舊訊息中。
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder = _loadingOlder.asStateFlow()

    // 待捲動到的訊息 id。
    private val _pendingScrollMessageId = MutableStateFlow<Long?>(null)
    /**
     * Null means there is no pending scroll.
     */
    val pendingScrollMessageId = _pendingScrollMessageId.asStateFlow()
    private val _replyTarget = MutableStateFlow<MessageOut?>(null)
    val replyTarget = _replyTarget.asStateFlow()
    // 媒體上傳中。
    private val _mediaUploading = MutableStateFlow(false)
    val mediaUploading = _mediaUploading.asStateFlow()
    /**
     * A single pending attachment. The multi-file queue below is kept separately.
     */
    private val _pendingAttachment = MutableStateFlow<AttachmentOut?>(null)
    val pendingAttachment = _pendingAttachment.asStateFlow()

    // 多檔上傳：待送檔案佇列。
    private val _pendingFiles = MutableStateFlow<List<PendingFile>>(emptyList())
    val pendingFiles = _pendingFiles.asStateFlow()
    private val _applyOpen = MutableStateFlow(false)
    val applyOpen = _applyOpen.asStateFlow()

    // 頻道申請。
    private val _channelApps = MutableStateFlow<List<ChannelAppOut>>(emptyList())
    val channelApps = _channelApps.asStateFlow()
    private val _applyErr = MutableStateFlow<String?>(null)
    val applyErr = _applyErr.asStateFlow()
    // 頻道邀請 modal
    private val _inviteSetupOpen = MutableStateFlow(false)
    val inviteSetupOpen = _inviteSetupOpen.asStateFlow()
    private val _channelInvite = MutableStateFlow<InviteOut?>(null)
    val channelInvite = _channelInvite.asStateFlow()
    // 聊天記錄搜尋
    private val _searchOpen = MutableStateFlow(false)
    val searchOpen = _searchOpen.asStateFlow()
    private val _searchHits = MutableStateFlow<List<SearchHitOut>>(emptyList())
    val searchHits = _searchHits.asStateFlow()
    private val _searching = MutableStateFlow(false)
    val searching = _searching.asStateFlow()
    // 超級搜尋結果。
    private val _searchAll = MutableStateFlow<SearchAllOut?>(null)
    val searchAll = _searchAll.asStateFlow()
    private val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()
    private val _searchFallback = MutableStateFlow(false)
    val searchFallback = _searchFallback.asStateFlow()
    // 信箱 modal
    private val _mailboxOpen = MutableStateFlow(false)
    val mailboxOpen = _mailboxOpen.asStateFlow()
    private val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    val mails = _mails.asStateFlow()
    private val _mailUnread = MutableStateFlow(0)

    // 後端版號。
    private val _backendVersion = MutableStateFlow("")
    val backendVersion = _backendVersion.asStateFlow()

    // 通知中心。
    private val _notificationsOpen = MutableStateFlow(false)
    val notificationsOpen = _notificationsOpen.asStateFlow()
    private val _notifications = MutableStateFlow<List<NotificationOut>>(emptyList())
    val notifications = _notifications.asStateFlow()
    private val _notifUnread = MutableStateFlow(0)
    val notifUnread = _notifUnread.asStateFlow()
    private val _notifLoading = MutableStateFlow(false)
    val notifLoading = _notifLoading.asStateFlow()
    private val _notifError = MutableStateFlow<String?>(null)
    val notifError = _notifError.asStateFlow()
    private val _notifHasMore = MutableStateFlow(false)
    val notifHasMore = _notifHasMore.asStateFlow()

    // AI 任務 modal。
    private val _aiTasksOpen = MutableStateFlow(false)
    val aiTasksOpen = _aiTasksOpen.asStateFlow()
    /**
     * Only the role name is exposed. The role id stays private to this class.
     */
    private val _aiTasksRoleId = MutableStateFlow(0)
    private val _aiTasksRoleName = MutableStateFlow("")
    val aiTasksRoleName = _aiTasksRoleName.asStateFlow()
    private val _aiTasks = MutableStateFlow<List<AiTaskOut>>(emptyList())
    val aiTasks = _aiTasks.asStateFlow()
    private val _aiTasksLoading = MutableStateFlow(false)
    val aiTasksLoading = _aiTasksLoading.asStateFlow()
    /**
     * This public view sits away from _mailUnread but reads the same flow, which is declared and
     * initialized further up.
     */
    val mailUnread = _mailUnread.asStateFlow()
    private val _mailLoading = MutableStateFlow(false)
    val mailLoading = _mailLoading.asStateFlow()
    private val _aiRoleErr = MutableStateFlow<String?>(null)
    val aiRoleErr = _aiRoleErr.asStateFlow()

    // ===== AI 治理面板 =====
    private val _aiManageOpen = MutableStateFlow(false)
    val aiManageOpen = _aiManageOpen.asStateFlow()
    private val _governanceOpen = MutableStateFlow(false)
    val governanceOpen = _governanceOpen.asStateFlow()
    private val _ledger = MutableStateFlow<List<LedgerOut>>(emptyList())
    val ledger = _ledger.asStateFlow()
    private val _appeals = MutableStateFlow<List<AppealOut>>(emptyList())
    val appeals = _appeals.asStateFlow()
    private val _governanceLoading = MutableStateFlow(false)
    val governanceLoading = _governanceLoading.asStateFlow()
    private val _governanceError = MutableStateFlow<String?>(null)
    val governanceError = _governanceError.asStateFlow()

    // ===== AI 記憶管理 =====
    private val _memoryOpen = MutableStateFlow(false)
    val memoryOpen = _memoryOpen.asStateFlow()
    private val _memoryRoleId = MutableStateFlow(0)
    val memoryRoleId = _memoryRoleId.asStateFlow()
    private val _memoryRoleName = MutableStateFlow("")
    val memoryRoleName = _memoryRoleName.asStateFlow()
    private val _memoryItems = MutableStateFlow<List<MemoryItemOut>>(emptyList())
    val memoryItems = _memoryItems.asStateFlow()
    private val _memoryLoading = MutableStateFlow(false)
    val memoryLoading = _memoryLoading.asStateFlow()
    private val _memoryError = MutableStateFlow<String?>(null)
    val memoryError = _memoryError.asStateFlow()

    // ===== 語音通話狀態 =====

    private val _voice = MutableStateFlow(VoiceUiState())
    val voiceState = _voice.asStateFlow()

    // 發起呼叫時暫存對方 enc_pub。
    private var voicePendingPeerPub: String = ""

    // ===== QR 掃碼 =====
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState = _scanState.asStateFlow()

    // ===== 圖像辨識 =====
    private val _imageScan = MutableStateFlow<ImageScanState>(ImageScanState.Idle)
    val imageScan = _imageScan.asStateFlow()

    /**
     * Property initializers and init blocks run in textual order, so the fields declared below
     * this block (inviteCodes, groupApps, inviteQueue, seenInviteIds, notice and the rest) are
     * still unset while it runs. Anything this block runs synchronously must not touch them. The
     * poller only reaches them after its first delay.
     */
    init {
        setupRealtime()
        startPoller()
    }

    // 依即時事件類型刷新對應畫面。
    private fun setupRealtime() {
        // This handler is called for every realtime event, and the checks below decide what to
        // reload.
        realtime.setHandler { event ->
            if (event.type == "membership_changed") {
                refreshMembership(specificRoom = event.detail)
                return@setHandler
            }
            // An event whose channel type is neither "community" nor "chat" is ignored, and so is
            // an event that arrives while a tab it doesn't match is shown.
            when (event.channelType) {
                "community" -> {
                    // A community event refreshes the community tab, or, while the chat tab is
                    // shown, reloads the room list silently, since that list can include channel
                    // rooms.
                    if (_tab.value == Tab.COMMUNITY) refreshCommunity()
                    if (_tab.value == Tab.CHAT) loadRooms(silentReload = true)
                }
                "chat" -> if (_tab.value == Tab.CHAT) loadRooms(silentReload = true)
            }
        }
    }

    // 每 3 秒輪詢一次：僅在登入且位於對話 tab 時刷新。
    private fun startPoller() {
        // The loop ends only when viewModelScope is cancelled as the ViewModel is cleared. The
        // delay comes first, so the first pass runs 3 s after construction. Any later pass starts
        // 3 s after the previous pass returns, so this is not a fixed rate.
        viewModelScope.launch {
            while (true) {
                delay(3000)
                // Logged out or on another tab means nothing is fetched at all. The loop still
                // wakes every 3 s to check again.
                if (!_loggedIn.value || _tab.value != Tab.CHAT) continue
                // 未解鎖不刷。
                if (CredStore.isLocked) continue
                val roomId = _chatRoom.value?.id
                // With a room open, that room's messages are refreshed along with the room list.
                // Without one, only the rooms are refreshed.
                if (roomId != null) {
                    refreshChatMessages(roomId)
                    refreshRoomList()
                } else {
                    refreshRooms()
                }
                // The community refresh runs on every pass that gets this far, even though the
                // user is on the chat tab.
                refreshCommunity()
                // Channels are polled only when the rooms include a non-friend room, a channel is
                // open, or comments are loaded. A chat list of friends only, with nothing else
                // open, skips this call.
                if (_rooms.value.any { !it.isFriend } ||
                        _openChannel.value != null || _postComments.value.isNotEmpty()) pollChannels()
            }
        }
    }

    private val _inviteCodes = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteCodes = _inviteCodes.asStateFlow()
    // 邀請碼過期時刻。
    private val _inviteExpiries = MutableStateFlow<Map<Int, Long>>(emptyMap())
    val inviteExpiries = _inviteExpiries.asStateFlow()

    // 群組申請。
    private val _groupApplyOpen = MutableStateFlow(false)
    val groupApplyOpen = _groupApplyOpen.asStateFlow()
    private val _groupApps = MutableStateFlow<List<ChannelAppOut>>(emptyList())
    val groupApps = _groupApps.asStateFlow()
    private val _groupApplyErr = MutableStateFlow<String?>(null)
    val groupApplyErr = _groupApplyErr.asStateFlow()
    private val _groupApplyPending = MutableStateFlow(0)
    val groupApplyPending = _groupApplyPending.asStateFlow()
    private val _incomingInvite = MutableStateFlow<InviteOut?>(null)
    val incomingInvite = _incomingInvite.asStateFlow()
    /**
     * A plain ArrayList with no locking, so it must only be touched from one thread, such as the
     * main thread that viewModelScope uses.
     */
    private val inviteQueue: MutableList<InviteOut> = ArrayList()
    /**
     * Invite ids already taken in, so a repeated invite is not queued twice. LinkedHashSet keeps
     * the ids in the order they were added.
     */
    private val seenInviteIds: MutableSet<String> = LinkedHashSet()

    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

}
