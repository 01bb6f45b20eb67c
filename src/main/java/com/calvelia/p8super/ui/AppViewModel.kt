package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import com.calvelia.p8super.audio.VoiceAudioEngine
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.AppealItem
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.data.ChannelInviteOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.LedgerItem
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.SearchAllOut
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.TaskOut
import com.calvelia.p8super.data.VoiceAcceptCall
import com.calvelia.p8super.data.VoiceCipher
import com.calvelia.p8super.data.VoiceCrypto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Holds the UI state for the whole app. Each field pairs a private MutableStateFlow, written only
 * inside this class, with a read-only view from asStateFlow(). StateFlow drops a write equal to
 * its current value, so list, set and map fields change only by assigning a new collection.
 */
class AppViewModel : ViewModel() {
    // 加载标记 / 分页游标 / 轮询与语音通话的内部状态
    private var channelsLoadedOnce = false
    /**
     * Each cursor starts as null, before any page is fetched. A missing cursor is null rather than
     * a number.
     */
    private var commentsNextCursor: Int? = null
    private var lastAutoRefreshAt = 0L
    @Volatile private var lastChatSyncAt = 0L
    private var notifNextCursor: Int? = null
    /**
     * Plain field, not a flow. Its value is never observed by the UI directly.
     */
    private var pendingVoiceAccept: VoiceAcceptCall? = null
    private var pollJob: Job? = null
    private var pollingActive = false
    private var postsNextCursor: Int? = null
    private var roomsLoadedOnce = false
    private var subscriptionsLoadedOnce = false
    /**
     * Volatile for the same visibility reason as lastChatSyncAt. A check of this flag and a later
     * set of it are separate steps.
     */
    @Volatile private var voiceBusy = false
    /**
     * Null when no call crypto is set up. Readers must check before use.
     */
    private var voiceCipher: VoiceCipher? = null
    private var voiceDurationJob: Job? = null
    /**
     * Null when no audio engine exists. Each use must check for null first.
     */
    private var voiceEngine: VoiceAudioEngine? = null
    private var voiceIsCaller = false
    private var voiceKeys: VoiceCrypto.LocalKey? = null
    private var voiceRxFrames = 0
    private var voiceTimeoutJob: Job? = null
    private var voiceTxFrames = 0
    /**
     * Volatile, so a change made on a background thread is seen by readers on other threads.
     */
    @Volatile private var wsConnected = false

    /**
     * The type argument is needed here and on every flow that starts at null.
     * MutableStateFlow(null) on its own would infer Nothing? and accept no real value.
     */
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _updateOpen = MutableStateFlow(false)      // 手动检查结果弹窗
    val updateOpen = _updateOpen.asStateFlow()
    private val _latestUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val latestUpdate = _latestUpdate.asStateFlow()
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking = _updateChecking.asStateFlow()
    private val _updateError = MutableStateFlow<String?>(null)
    val updateError = _updateError.asStateFlow()

    // 应用内下载：下载进度 + 已下好待安装的本地 APK 路径
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading = _updateDownloading.asStateFlow()
    /**
     * Starts at -1 rather than 0, so a value below zero can be told apart from a real reading of
     * 0.
     */
    private val _updateProgress = MutableStateFlow(-1)
    val updateProgress = _updateProgress.asStateFlow()
    /**
     * Null while no downloaded file is waiting to be installed.
     */
    private val _downloadedApkPath = MutableStateFlow<String?>(null)
    val downloadedApkPath = _downloadedApkPath.asStateFlow()
    /**
     * Defaults to true, so the startup check is on unless this is set to false.
     */
    private val _autoUpdate = MutableStateFlow(true)        // 设置：启动时后台检查
    val autoUpdate = _autoUpdate.asStateFlow()

    // 「我的收藏」浮层：收藏的帖子列表 + 加载态 / 错误
    private val _favoritesOpen = MutableStateFlow(false)
    val favoritesOpen = _favoritesOpen.asStateFlow()
    private val _favoritePosts = MutableStateFlow<List<FavoritePostOut>>(emptyList())
    val favoritePosts = _favoritePosts.asStateFlow()
    private val _favoritesLoading = MutableStateFlow(false)
    val favoritesLoading = _favoritesLoading.asStateFlow()
    private val _favoritesError = MutableStateFlow<String?>(null)
    val favoritesError = _favoritesError.asStateFlow()

    /**
     * Plain set, not a flow. Changes here are not seen by collectors and cause no recomposition.
     */
    private val knownChannelIds = mutableSetOf<Int>()
    /**
     * ignoreUnknownKeys lets payloads carry fields the data classes don't declare. Without it,
     * decoding throws a SerializationException on the first extra key.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val realtime = RealtimeClient()

    // ---------- 账号 / 首页 ----------
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn = _loggedIn.asStateFlow()
    private val _account = MutableStateFlow<AccountOut?>(null)
    /**
     * Null until an account has been loaded. Readers must handle the null case.
     */
    val account = _account.asStateFlow()
    private val _devices = MutableStateFlow<List<DeviceOut>>(emptyList())
    val devices = _devices.asStateFlow()
    private val _homeLoading = MutableStateFlow(false)
    val homeLoading = _homeLoading.asStateFlow()
    private val _homeError = MutableStateFlow<String?>(null)
    val homeError = _homeError.asStateFlow()

    // ---------- 导航 ----------
    private val _tab = MutableStateFlow(Tab.COMMUNITY)
    val tab = _tab.asStateFlow()
    /**
     * Null means no chat room is open.
     */
    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    val chatRoom = _chatRoom.asStateFlow()
    private val _showMyQr = MutableStateFlow(false)
    val showMyQr = _showMyQr.asStateFlow()

    // ========== 社区频道：订阅/发帖/版主 ==========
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

    /**
     * Null when no post is open.
     */
    private val _currentPost = MutableStateFlow<PostOut?>(null)
    val currentPost = _currentPost.asStateFlow()
    private val _communityError = MutableStateFlow<String?>(null)
    val communityError = _communityError.asStateFlow()
    private val _communityLoading = MutableStateFlow(false)
    val communityLoading = _communityLoading.asStateFlow()

    // 帖子评论抽屉：评论列表 + 发评论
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
    /**
     * A set, so a channel id appears at most once however often it is added.
     */
    private val _subscribedChannelIds = MutableStateFlow<Set<Int>>(emptySet())
    val subscribedChannelIds = _subscribedChannelIds.asStateFlow()

    // ---------- 通讯 ----------
    private val _roomSummary = MutableStateFlow<AiSummaryOut?>(null)
    val roomSummary = _roomSummary.asStateFlow()
    private val _roomSummaryLoading = MutableStateFlow(false)
    val roomSummaryLoading = _roomSummaryLoading.asStateFlow()
    private val _roomSummaryError = MutableStateFlow<String?>(null)
    val roomSummaryError = _roomSummaryError.asStateFlow()
    private val _roomAsk = MutableStateFlow<AiAskOut?>(null)
    val roomAsk = _roomAsk.asStateFlow()
    private val _roomAsking = MutableStateFlow(false)
    val roomAsking = _roomAsking.asStateFlow()
    private val _roomAskError = MutableStateFlow<String?>(null)
    val roomAskError = _roomAskError.asStateFlow()
    private val _postGuide = MutableStateFlow<AiSummaryOut?>(null)
    val postGuide = _postGuide.asStateFlow()
    private val _postGuideLoading = MutableStateFlow(false)
    val postGuideLoading = _postGuideLoading.asStateFlow()
    private val _postGuideError = MutableStateFlow<String?>(null)
    val postGuideError = _postGuideError.asStateFlow()
    private val _locationLabel = MutableStateFlow<String?>(null)
    val locationLabel = _locationLabel.asStateFlow()
    private val _myAiRoles = MutableStateFlow<List<AiRoleOut>>(emptyList())
    val myAiRoles = _myAiRoles.asStateFlow()

    /**
     * Starts at 0 until a real quota is written.
     */
    private val _aiQuota = MutableStateFlow(0)
    val aiQuota = _aiQuota.asStateFlow()
    private val _members = MutableStateFlow<List<MemberOut>>(emptyList())
    val members = _members.asStateFlow()
    private val _mentions = MutableStateFlow<List<Int>>(emptyList())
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
    private val _messagesLoading = MutableStateFlow(false)
    val messagesLoading = _messagesLoading.asStateFlow()

    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder = _loadingOlder.asStateFlow()

    /** 点引用跳转时要滚到的消息 id。 */
    private val _pendingScrollMessageId = MutableStateFlow<Int?>(null)
    val pendingScrollMessageId = _pendingScrollMessageId.asStateFlow()

    private val _replyTarget = MutableStateFlow<MessageOut?>(null)
    val replyTarget = _replyTarget.asStateFlow()
    private val _mediaUploading = MutableStateFlow(false)
    val mediaUploading = _mediaUploading.asStateFlow()
    private val _pendingAttachment = MutableStateFlow<PendingAttachment?>(null)
    val pendingAttachment = _pendingAttachment.asStateFlow()
    private val _pendingFiles = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val pendingFiles = _pendingFiles.asStateFlow()

    // ---------- 频道申请 / 邀请 ----------
    private val _applyOpen = MutableStateFlow(false)
    val applyOpen = _applyOpen.asStateFlow()
    private val _channelApps = MutableStateFlow<List<ChannelApplicationOut>>(emptyList())
    val channelApps = _channelApps.asStateFlow()
    private val _applyErr = MutableStateFlow<String?>(null)
    val applyErr = _applyErr.asStateFlow()
    private val _inviteSetupOpen = MutableStateFlow(false)
    val inviteSetupOpen = _inviteSetupOpen.asStateFlow()
    private val _channelInvite = MutableStateFlow<ChannelInviteOut?>(null)
    val channelInvite = _channelInvite.asStateFlow()

    // ---------- 搜索 ----------
    private val _searchOpen = MutableStateFlow(false)
    val searchOpen = _searchOpen.asStateFlow()
    private val _searchHits = MutableStateFlow<List<SearchHitOut>>(emptyList())
    val searchHits = _searchHits.asStateFlow()
    private val _searching = MutableStateFlow(false)
    val searching = _searching.asStateFlow()
    private val _searchAll = MutableStateFlow<SearchAllOut?>(null)
    val searchAll = _searchAll.asStateFlow()
    private val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()
    /** 是否走搜索降级 */
    private val _searchFallback = MutableStateFlow(false)
    val searchFallback = _searchFallback.asStateFlow()

    // ---------- 信箱 / 通知 ----------
    private val _mailboxOpen = MutableStateFlow(false)
    val mailboxOpen = _mailboxOpen.asStateFlow()
    private val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    val mails = _mails.asStateFlow()
    private val _mailUnread = MutableStateFlow(0)
    /**
     * Null until a version string is known.
     */
    private val _backendVersion = MutableStateFlow<String?>(null)
    val backendVersion = _backendVersion.asStateFlow()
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

    // ---------- AI 任务 ----------
    private val _aiTasksOpen = MutableStateFlow(false)
    val aiTasksOpen = _aiTasksOpen.asStateFlow()
    private val _aiTasksRoleId = MutableStateFlow<Int?>(null)
    private val _aiTasksRoleName = MutableStateFlow<String?>(null)
    val aiTasksRoleName = _aiTasksRoleName.asStateFlow()
    private val _aiTasks = MutableStateFlow<List<TaskOut>>(emptyList())
    val aiTasks = _aiTasks.asStateFlow()
    private val _aiTasksLoading = MutableStateFlow(false)
    val aiTasksLoading = _aiTasksLoading.asStateFlow()
    /**
     * Must stay below _mailUnread. Property initializers run in declaration order, so moving this
     * line above that field would call asStateFlow() on a value that is still null and throw while
     * the view model is being built.
     */
    val mailUnread = _mailUnread.asStateFlow()
    private val _mailLoading = MutableStateFlow(false)
    val mailLoading = _mailLoading.asStateFlow()
    private val _aiRoleErr = MutableStateFlow<String?>(null)
    val aiRoleErr = _aiRoleErr.asStateFlow()
    private val _aiManageOpen = MutableStateFlow(false)
    val aiManageOpen = _aiManageOpen.asStateFlow()

    // ---------- 治理 ----------
    private val _governanceOpen = MutableStateFlow(false)
    val governanceOpen = _governanceOpen.asStateFlow()
    private val _ledger = MutableStateFlow<List<LedgerItem>>(emptyList())
    val ledger = _ledger.asStateFlow()
    private val _appeals = MutableStateFlow<List<AppealItem>>(emptyList())
    val appeals = _appeals.asStateFlow()
    private val _governanceLoading = MutableStateFlow(false)
    val governanceLoading = _governanceLoading.asStateFlow()
    private val _governanceError = MutableStateFlow<String?>(null)
    val governanceError = _governanceError.asStateFlow()

    // ---------- AI 记忆 ----------
    private val _memoryOpen = MutableStateFlow(false)
    val memoryOpen = _memoryOpen.asStateFlow()
    private val _memoryRoleId = MutableStateFlow<Int?>(null)
    val memoryRoleId = _memoryRoleId.asStateFlow()
    private val _memoryRoleName = MutableStateFlow<String?>(null)
    val memoryRoleName = _memoryRoleName.asStateFlow()
    private val _memoryItems = MutableStateFlow<List<MemoryItemOut>>(emptyList())
    val memoryItems = _memoryItems.asStateFlow()
    private val _memoryLoading = MutableStateFlow(false)
    val memoryLoading = _memoryLoading.asStateFlow()
    private val _memoryError = MutableStateFlow<String?>(null)
    val memoryError = _memoryError.asStateFlow()

    // ---------- 语音 / 扫码 ----------
    private val _voice = MutableStateFlow(VoiceUiState())
    val voiceState = _voice.asStateFlow()
    /**
     * Not exposed as a flow, so changes here do not reach the UI.
     */
    private var voicePendingPeerPub: String? = null
    /**
     * The explicit <ScanState> type argument is needed. Without it, the flow would be typed by
     * Idle alone and reject every other state.
     */
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState = _scanState.asStateFlow()
    /**
     * Same reason as _scanState: <ImageScanState> widens the flow beyond Idle.
     */
    private val _imageScan = MutableStateFlow<ImageScanState>(ImageScanState.Idle)
    val imageScan = _imageScan.asStateFlow()
    /**
     * Map keys are Int. Writing a key that already exists replaces its code, because map keys are
     * unique.
     */
    private val _inviteCodes = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteCodes = _inviteCodes.asStateFlow()
    /**
     * Same rule as _inviteCodes. A repeated key overwrites the earlier expiry.
     */
    private val _inviteExpiries = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteExpiries = _inviteExpiries.asStateFlow()

    // ---------- 宗门 ----------
    private val _groupApplyOpen = MutableStateFlow(false)
    val groupApplyOpen = _groupApplyOpen.asStateFlow()
    private val _groupApps = MutableStateFlow<List<GroupApplicationOut>>(emptyList())
    val groupApps = _groupApps.asStateFlow()
    private val _groupApplyErr = MutableStateFlow<String?>(null)
    val groupApplyErr = _groupApplyErr.asStateFlow()
    /** 待我审批的入宗申请数 */
    private val _groupApplyPending = MutableStateFlow(0)
    val groupApplyPending = _groupApplyPending.asStateFlow()

    // ---------- 召回 ----------
    private val _incomingInvite = MutableStateFlow<GroupInvitationOut?>(null)   // 宗门召回
    val incomingInvite = _incomingInvite.asStateFlow()
    /**
     * Plain collections, not flows. Only _incomingInvite is observed, so nothing in inviteQueue
     * reaches the UI by itself.
     */
    private val inviteQueue = mutableListOf<GroupInvitationOut>()
    /**
     * A set holds each id once. Adding an id already present leaves it unchanged and add() returns
     * false.
     */
    private val seenInviteIds = mutableSetOf<Int>()

    /**
     * Showing the same text twice in a row emits once, because equal values are dropped. Reset to
     * null to show it again.
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()
}
