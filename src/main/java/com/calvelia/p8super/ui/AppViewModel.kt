/*
 * Holds the screen state of the whole app and turns user actions, realtime socket events and a
 * background poll into server calls and state updates. Most public methods read the session token,
 * return quietly when there is none, set loading or error flags at once, and then launch a
 * coroutine in viewModelScope that calls P8SuperApi or a helper of the same name that takes the
 * token. An Unauthorized result goes to handleAuthLost, which stops the socket, drops the session
 * and resets all state. The init block wires the RealtimeClient callbacks before starting the
 * poller. Voice calls keep their keys, cipher, audio engine and timers in private fields, and
 * endVoiceLocally or voiceError tears them down.
 */
package com.calvelia.p8super.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.BuildConfig
import com.calvelia.p8super.audio.VoiceAudioEngine
import com.calvelia.p8super.data.AccountOut
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.AppealItem
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.data.ChannelInviteOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.CreateInviteReq
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.DeviceOut
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.InviteCodeStore
import com.calvelia.p8super.data.InviteOut
import com.calvelia.p8super.data.LedgerItem
import com.calvelia.p8super.data.MailOut
import com.calvelia.p8super.data.MediaOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.PostActionOut
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.SearchAllOut
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.TaskOut
import com.calvelia.p8super.data.TokenParser
import com.calvelia.p8super.data.VoiceAcceptCall
import com.calvelia.p8super.data.VoiceCipher
import com.calvelia.p8super.data.VoiceCrypto
import com.calvelia.p8super.data.VoiceEndEvent
import com.calvelia.p8super.data.VoiceInviteCall
import com.calvelia.p8super.service.P8SuperService
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.LocationHelper
import com.calvelia.p8super.util.MessageNotifier
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Delay between passes of the poller loop. Each pass either resyncs the open chat, when the socket
 * is up, or reloads the visible screen over HTTP.
 */
private const val POLL_INTERVAL_MS = 15000L
/**
 * Least gap between chat resyncs while the socket is connected. The check is strictly greater
 * than, and the loop ticks every 15 s, so a resync lands about every second or third tick. Any
 * other call to syncRecentMessages also restarts this clock.
 */
private const val CHAT_RECONCILE_INTERVAL_MS = 30000L
/**
 * refreshMe skips its profile fetch if the last one started less than 5 s ago. forceRefresh and
 * resetAllState zero the timestamp so the next call goes through.
 */
private const val AUTO_REFRESH_MIN_INTERVAL_MS = 5000L

/**
 * Holds the UI state for the whole app. Each field pairs a MutableStateFlow, written only inside
 * this class and its helper files, with a read-only view from asStateFlow(). StateFlow drops a write equal to
 * its current value, so list, set and map fields change only by assigning a new collection.
 */
class AppViewModel : ViewModel() {
    // 加载标记 / 分页游标 / 轮询与语音通话的内部状态
    internal var channelsLoadedOnce = false
    /**
     * Cursor for the next page of comments. When it is null, loadMoreComments falls back to the id
     * of the last loaded comment. openPost, closePost and loadComments(reset = true) set it back
     * to null.
     */
    internal var commentsNextCursor: Int? = null
    /**
     * Wall-clock millis of the last refreshMe fetch that passed the throttle; 0 means the next
     * call fetches.
     */
    private var lastAutoRefreshAt = 0L
    /**
     * Written by syncRecentMessages and read and written by the poller loop, so it is marked
     * volatile.
     */
    @Volatile private var lastChatSyncAt = 0L
    /**
     * Cursor for the next notifications page. A reset load clears it, and loadMoreNotifications
     * falls back to the last loaded id when it is null.
     */
    internal var notifNextCursor: Int? = null
    /**
     * Holds a voice_accept frame that came in before this side's call state reached OUTGOING.
     * consumePendingVoiceAccept replays it, and endVoiceLocally and voiceError drop it.
     */
    private var pendingVoiceAccept: VoiceAcceptCall? = null
    /**
     * The one poller coroutine. startPoller cancels any earlier job before it replaces this one.
     */
    private var pollJob: Job? = null
    /**
     * Set by setActive. While false the poller keeps looping but skips all work.
     */
    private var pollingActive = false
    internal var postsNextCursor: Int? = null
    internal var roomsLoadedOnce = false
    internal var subscriptionsLoadedOnce = false
    /**
     * Blocks a second startVoiceCall or acceptVoiceCall while one is being set up. It is set
     * before the network coroutine launches and cleared by endVoiceLocally and voiceError.
     */
    @Volatile internal var voiceBusy = false
    /**
     * Per-call cipher built from the ECDH shared secret in buildVoiceCipher. It stays null until
     * the peer's public key is known, and stopVoiceAudio destroys it.
     */
    private var voiceCipher: VoiceCipher? = null
    private var voiceDurationJob: Job? = null
    /**
     * Live audio engine while a call is connected. Incoming binary frames go to it, and it is null
     * when no audio runs.
     */
    private var voiceEngine: VoiceAudioEngine? = null
    /**
     * True only on the side that placed the call. onVoiceAccept ignores frames when it is false,
     * and the flag goes into the cipher so both sides take different roles.
     */
    private var voiceIsCaller = false
    /**
     * Fresh ECDH key pair made for each call, outgoing or incoming. buildVoiceCipher fails when it
     * is missing.
     */
    private var voiceKeys: VoiceCrypto.LocalKey? = null
    /**
     * Counts of received and sent audio frames, used only to log the first frame and every 100th.
     * endVoiceLocally resets both.
     */
    private var voiceRxFrames = 0
    /**
     * The 30 s ringing timeout from startVoiceTimeout. It is cancelled when the call is accepted
     * or ends.
     */
    private var voiceTimeoutJob: Job? = null
    private var voiceTxFrames = 0
    /**
     * Mirrors the socket state from realtime.onConnected. The poller reads it to choose between a
     * light chat resync and full HTTP polling.
     */
    @Volatile private var wsConnected = false

    /**
     * Non-null only when the server manifest has a version newer than this build and not skipped
     * by the user. The update badge and auto-download depend on it.
     */
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _updateOpen = MutableStateFlow(false)      // 手动检查结果弹窗
    val updateOpen = _updateOpen.asStateFlow()
    /**
     * Holds the last manifest fetched, new or not, so a manual check can show the latest release
     * even when nothing newer exists.
     */
    private val _latestUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val latestUpdate = _latestUpdate.asStateFlow()
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking = _updateChecking.asStateFlow()
    internal val _updateError = MutableStateFlow<String?>(null)
    val updateError = _updateError.asStateFlow()

    // 应用内下载：下载进度 + 已下好待安装的本地 APK 路径
    internal val _updateDownloading = MutableStateFlow(false)
    val updateDownloading = _updateDownloading.asStateFlow()
    /**
     * Download percent. -1 means no download has started, 0..99 while bytes arrive, and 100 only
     * after a manual download completes.
     */
    internal val _updateProgress = MutableStateFlow(-1)
    val updateProgress = _updateProgress.asStateFlow()
    /**
     * Absolute path of a verified APK waiting to install. A non-blank value stops auto-download
     * from fetching it again.
     */
    internal val _downloadedApkPath = MutableStateFlow<String?>(null)
    val downloadedApkPath = _downloadedApkPath.asStateFlow()
    /**
     * Seeded from the persisted preference. setAutoUpdate keeps this flow and CredStore in step.
     */
    private val _autoUpdate = MutableStateFlow(CredStore.autoUpdateEnabled)
    val autoUpdate = _autoUpdate.asStateFlow()

    // 「我的收藏」浮层：收藏的帖子列表 + 加载态 / 错误
    private val _favoritesOpen = MutableStateFlow(false)
    val favoritesOpen = _favoritesOpen.asStateFlow()
    internal val _favoritePosts = MutableStateFlow<List<FavoritePostOut>>(emptyList())
    val favoritePosts = _favoritePosts.asStateFlow()
    internal val _favoritesLoading = MutableStateFlow(false)
    val favoritesLoading = _favoritesLoading.asStateFlow()
    internal val _favoritesError = MutableStateFlow<String?>(null)
    val favoritesError = _favoritesError.asStateFlow()

    // Notify guard: channel room ids seen in a previous load.
    private val knownChannelIds: MutableSet<Int> = CredStore.knownChannelRoomIds.toMutableSet()
    /**
     * Ignores unknown keys so extra server fields don't make event decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The socket client lives in viewModelScope, so its work ends when the view model is cleared.
     */
    private val realtime = RealtimeClient(viewModelScope)

    // ---------- 账号 / 首页 ----------
    internal val _loggedIn = MutableStateFlow(CredStore.loggedIn)
    val loggedIn = _loggedIn.asStateFlow()
    internal val _account = MutableStateFlow<AccountOut?>(null)
    val account = _account.asStateFlow()
    // 我的設備列表。
    private val _devices = MutableStateFlow<List<DeviceOut>>(emptyList())
    val devices = _devices.asStateFlow()
    private val _homeLoading = MutableStateFlow(false)
    val homeLoading = _homeLoading.asStateFlow()
    private val _homeError = MutableStateFlow<String?>(null)
    val homeError = _homeError.asStateFlow()

    // ---------- 导航 ----------
    private val _tab = MutableStateFlow(Tab.COMMUNITY)
    val tab = _tab.asStateFlow()
    internal val _chatRoom = MutableStateFlow<RoomOut?>(null)
    val chatRoom = _chatRoom.asStateFlow()
    private val _showMyQr = MutableStateFlow(false)
    val showMyQr = _showMyQr.asStateFlow()

    // ========== 社区频道：订阅/发帖/版主 ==========
    internal val _channels = MutableStateFlow<List<ChannelOut>>(emptyList())
    val channels = _channels.asStateFlow()
    internal val _openChannel = MutableStateFlow<ChannelOut?>(null)
    val openChannel = _openChannel.asStateFlow()
    internal val _posts = MutableStateFlow<List<PostBriefOut>>(emptyList())
    val posts = _posts.asStateFlow()
    internal val _postsLoading = MutableStateFlow(false)
    val postsLoading = _postsLoading.asStateFlow()
    internal val _postsHasMore = MutableStateFlow(false)
    val postsHasMore = _postsHasMore.asStateFlow()

    internal val _currentPost = MutableStateFlow<PostOut?>(null)
    val currentPost = _currentPost.asStateFlow()
    internal val _communityError = MutableStateFlow<String?>(null)
    val communityError = _communityError.asStateFlow()
    internal val _communityLoading = MutableStateFlow(false)
    val communityLoading = _communityLoading.asStateFlow()

    // 帖子评论抽屉：评论列表 + 发评论
    internal val _postComments = MutableStateFlow<List<CommentOut>>(emptyList())
    val postComments = _postComments.asStateFlow()
    internal val _commentsLoading = MutableStateFlow(false)
    val commentsLoading = _commentsLoading.asStateFlow()
    internal val _commentsHasMore = MutableStateFlow(false)
    val commentsHasMore = _commentsHasMore.asStateFlow()
    internal val _commentSending = MutableStateFlow(false)
    val commentSending = _commentSending.asStateFlow()
    internal val _postCommentError = MutableStateFlow<String?>(null)
    val postCommentError = _postCommentError.asStateFlow()
    internal val _subscribedChannelIds = MutableStateFlow<Set<Int>>(emptySet())
    val subscribedChannelIds = _subscribedChannelIds.asStateFlow()

    // ---------- 通讯 ----------
    internal val _roomSummary = MutableStateFlow<AiSummaryOut?>(null)
    val roomSummary = _roomSummary.asStateFlow()
    internal val _roomSummaryLoading = MutableStateFlow(false)
    val roomSummaryLoading = _roomSummaryLoading.asStateFlow()
    internal val _roomSummaryError = MutableStateFlow<String?>(null)
    val roomSummaryError = _roomSummaryError.asStateFlow()
    // 詢問模型。
    internal val _roomAsk = MutableStateFlow<AiAskOut?>(null)
    val roomAsk = _roomAsk.asStateFlow()
    internal val _roomAsking = MutableStateFlow(false)
    val roomAsking = _roomAsking.asStateFlow()
    internal val _roomAskError = MutableStateFlow<String?>(null)
    val roomAskError = _roomAskError.asStateFlow()
    // 廣場發文導引。
    internal val _postGuide = MutableStateFlow<AiSummaryOut?>(null)
    val postGuide = _postGuide.asStateFlow()
    internal val _postGuideLoading = MutableStateFlow(false)
    val postGuideLoading = _postGuideLoading.asStateFlow()
    internal val _postGuideError = MutableStateFlow<String?>(null)
    val postGuideError = _postGuideError.asStateFlow()
    // 手动选城覆盖当前定位
    private val _locationLabel = MutableStateFlow(CredStore.manualPlaceName ?: "")
    val locationLabel: StateFlow<String> = _locationLabel.asStateFlow()
    // 已安裝的 AI 角色。
    internal val _myAiRoles = MutableStateFlow<List<AiRoleOut>>(emptyList())
    val myAiRoles = _myAiRoles.asStateFlow()

    /**
     * Set elsewhere; resetAllState does not clear it.
     */
    internal val _aiQuota = MutableStateFlow(0)
    val aiQuota = _aiQuota.asStateFlow()
    internal val _members = MutableStateFlow<List<MemberOut>>(emptyList())
    val members = _members.asStateFlow()
    internal val _mentions = MutableStateFlow<List<Int>>(emptyList())
    val mentions = _mentions.asStateFlow()

    internal val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())
    val rooms = _rooms.asStateFlow()
    internal val _roomsLoading = MutableStateFlow(false)
    val roomsLoading = _roomsLoading.asStateFlow()
    internal val _roomsError = MutableStateFlow<String?>(null)
    val roomsError = _roomsError.asStateFlow()
    internal val _friends = MutableStateFlow<List<FriendOut>>(emptyList())
    val friends = _friends.asStateFlow()
    internal val _friendsError = MutableStateFlow<String?>(null)
    val friendsError = _friendsError.asStateFlow()

    internal val _invite = MutableStateFlow<InviteOut?>(null)
    val invite = _invite.asStateFlow()
    internal val _inviteLoading = MutableStateFlow(false)
    val inviteLoading = _inviteLoading.asStateFlow()
    internal val _inviteError = MutableStateFlow<String?>(null)
    val inviteError = _inviteError.asStateFlow()
    private val _inviteHint = MutableStateFlow<String?>(null)
    val inviteHint = _inviteHint.asStateFlow()

    internal val _messages = MutableStateFlow<List<MessageOut>>(emptyList())
    val messages = _messages.asStateFlow()
    internal val _chatSending = MutableStateFlow(false)
    val chatSending = _chatSending.asStateFlow()
    internal val _chatError = MutableStateFlow<String?>(null)
    val chatError = _chatError.asStateFlow()
    // 訊息載入中。
    internal val _messagesLoading = MutableStateFlow(false)
    val messagesLoading = _messagesLoading.asStateFlow()

    // 向上捲載入較舊訊息中。
    internal val _loadingOlder = MutableStateFlow(false)
    val loadingOlder = _loadingOlder.asStateFlow()

    /** 点引用跳转时要滚到的消息 id。 */
    private val _pendingScrollMessageId = MutableStateFlow<Int?>(null)
    val pendingScrollMessageId = _pendingScrollMessageId.asStateFlow()

    internal val _replyTarget = MutableStateFlow<MessageOut?>(null)
    val replyTarget = _replyTarget.asStateFlow()
    // 媒體上傳中。
    internal val _mediaUploading = MutableStateFlow(false)
    val mediaUploading = _mediaUploading.asStateFlow()
    internal val _pendingAttachment = MutableStateFlow<PendingAttachment?>(null)
    val pendingAttachment = _pendingAttachment.asStateFlow()
    // 多檔上傳：待送檔案佇列。
    internal val _pendingFiles = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val pendingFiles = _pendingFiles.asStateFlow()

    // ---------- 频道申请 / 邀请 ----------
    internal val _applyOpen = MutableStateFlow(false)
    val applyOpen = _applyOpen.asStateFlow()
    // 頻道申請。
    internal val _channelApps = MutableStateFlow<List<ChannelApplicationOut>>(emptyList())
    val channelApps = _channelApps.asStateFlow()
    internal val _applyErr = MutableStateFlow<String?>(null)
    val applyErr = _applyErr.asStateFlow()
    // 頻道邀請 modal
    internal val _inviteSetupOpen = MutableStateFlow(false)
    val inviteSetupOpen = _inviteSetupOpen.asStateFlow()
    internal val _channelInvite = MutableStateFlow<ChannelInviteOut?>(null)
    val channelInvite = _channelInvite.asStateFlow()

    // ---------- 搜索 ----------
    private val _searchOpen = MutableStateFlow(false)
    val searchOpen = _searchOpen.asStateFlow()
    internal val _searchHits = MutableStateFlow<List<SearchHitOut>>(emptyList())
    val searchHits = _searchHits.asStateFlow()
    internal val _searching = MutableStateFlow(false)
    val searching = _searching.asStateFlow()
    // 超級搜尋結果。
    internal val _searchAll = MutableStateFlow<SearchAllOut?>(null)
    val searchAll = _searchAll.asStateFlow()
    internal val _searchError = MutableStateFlow<String?>(null)
    val searchError = _searchError.asStateFlow()
    /** 是否走搜索降级 */
    internal val _searchFallback = MutableStateFlow(false)
    val searchFallback = _searchFallback.asStateFlow()

    // ---------- 信箱 / 通知 ----------
    private val _mailboxOpen = MutableStateFlow(false)
    val mailboxOpen = _mailboxOpen.asStateFlow()
    internal val _mails = MutableStateFlow<List<MailOut>>(emptyList())
    val mails = _mails.asStateFlow()
    /**
     * The read-only view of this counter is declared further down, beside the mail loading flag.
     */
    internal val _mailUnread = MutableStateFlow(0)
    private val _backendVersion = MutableStateFlow<String?>(null)
    val backendVersion = _backendVersion.asStateFlow()
    // 通知中心。
    private val _notificationsOpen = MutableStateFlow(false)
    val notificationsOpen = _notificationsOpen.asStateFlow()
    internal val _notifications = MutableStateFlow<List<NotificationOut>>(emptyList())
    val notifications = _notifications.asStateFlow()
    internal val _notifUnread = MutableStateFlow(0)
    val notifUnread = _notifUnread.asStateFlow()
    internal val _notifLoading = MutableStateFlow(false)
    val notifLoading = _notifLoading.asStateFlow()
    internal val _notifError = MutableStateFlow<String?>(null)
    val notifError = _notifError.asStateFlow()
    internal val _notifHasMore = MutableStateFlow(false)
    val notifHasMore = _notifHasMore.asStateFlow()

    // ---------- AI 任务 ----------
    private val _aiTasksOpen = MutableStateFlow(false)
    val aiTasksOpen = _aiTasksOpen.asStateFlow()
    /**
     * Role whose tasks are shown. 0 means none, and loadAiTasks returns early on it.
     */
    private val _aiTasksRoleId = MutableStateFlow(0)
    internal val _aiTasksRoleName = MutableStateFlow("")
    val aiTasksRoleName = _aiTasksRoleName.asStateFlow()
    internal val _aiTasks = MutableStateFlow<List<TaskOut>>(emptyList())
    val aiTasks = _aiTasks.asStateFlow()
    internal val _aiTasksLoading = MutableStateFlow(false)
    val aiTasksLoading = _aiTasksLoading.asStateFlow()
    val mailUnread = _mailUnread.asStateFlow()
    internal val _mailLoading = MutableStateFlow(false)
    val mailLoading = _mailLoading.asStateFlow()
    internal val _aiRoleErr = MutableStateFlow<String?>(null)
    val aiRoleErr = _aiRoleErr.asStateFlow()
    private val _aiManageOpen = MutableStateFlow(false)
    val aiManageOpen = _aiManageOpen.asStateFlow()

    // ---------- 治理 ----------
    private val _governanceOpen = MutableStateFlow(false)
    val governanceOpen = _governanceOpen.asStateFlow()
    internal val _ledger = MutableStateFlow<List<LedgerItem>>(emptyList())
    val ledger = _ledger.asStateFlow()
    internal val _appeals = MutableStateFlow<List<AppealItem>>(emptyList())
    val appeals = _appeals.asStateFlow()
    internal val _governanceLoading = MutableStateFlow(false)
    val governanceLoading = _governanceLoading.asStateFlow()
    internal val _governanceError = MutableStateFlow<String?>(null)
    val governanceError = _governanceError.asStateFlow()

    // ---------- AI 记忆 ----------
    private val _memoryOpen = MutableStateFlow(false)
    val memoryOpen = _memoryOpen.asStateFlow()
    /**
     * Role whose memory is shown. loadMemory does nothing while it is 0 or negative.
     */
    private val _memoryRoleId = MutableStateFlow(0)
    val memoryRoleId = _memoryRoleId.asStateFlow()
    internal val _memoryRoleName = MutableStateFlow("")
    val memoryRoleName = _memoryRoleName.asStateFlow()
    internal val _memoryItems = MutableStateFlow<List<MemoryItemOut>>(emptyList())
    val memoryItems = _memoryItems.asStateFlow()
    internal val _memoryLoading = MutableStateFlow(false)
    val memoryLoading = _memoryLoading.asStateFlow()
    internal val _memoryError = MutableStateFlow<String?>(null)
    val memoryError = _memoryError.asStateFlow()

    // ---------- 语音 / 扫码 ----------
    internal val _voice = MutableStateFlow(VoiceUiState())
    val voiceState = _voice.asStateFlow()
    private var voicePendingPeerPub: String? = null
    internal val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState = _scanState.asStateFlow()
    private val _imageScan = MutableStateFlow<ImageScanState>(ImageScanState.Idle)
    val imageScan = _imageScan.asStateFlow()
    /**
     * Channel invite codes keyed by room id, mirrored from InviteCodeStore so the UI can show them
     * without reading storage.
     */
    private val _inviteCodes = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteCodes = _inviteCodes.asStateFlow()
    private val _inviteExpiries = MutableStateFlow<Map<Int, String>>(emptyMap())
    val inviteExpiries = _inviteExpiries.asStateFlow()

    // ---------- 宗门 ----------
    internal val _groupApplyOpen = MutableStateFlow(false)
    val groupApplyOpen = _groupApplyOpen.asStateFlow()
    internal val _groupApps = MutableStateFlow<List<GroupApplicationOut>>(emptyList())
    val groupApps = _groupApps.asStateFlow()
    internal val _groupApplyErr = MutableStateFlow<String?>(null)
    val groupApplyErr = _groupApplyErr.asStateFlow()
    /** 待我审批的入宗申请数 */
    internal val _groupApplyPending = MutableStateFlow(0)
    val groupApplyPending = _groupApplyPending.asStateFlow()

    // ---------- 召回 ----------
    private val _incomingInvite = MutableStateFlow<GroupInvitationOut?>(null)   // 宗门召回
    val incomingInvite = _incomingInvite.asStateFlow()
    /**
     * Group invitations waiting behind the one on screen, oldest first.
     */
    private val inviteQueue = mutableListOf<GroupInvitationOut>()
    /**
     * Ids of every invitation queued or shown since the last reset, so a dismissed or repeated
     * invite never comes back. resetAllState clears it.
     */
    private val seenInviteIds = mutableSetOf<Int>()

    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

    /**
     * Persists the set only when it grew. For example, with {1, 2} known and ids [2, 3], the size
     * goes from 2 to 3 and CredStore is written. With ids [1] nothing is written.
     */
    internal fun rememberChannelIds(ids: Collection<Int>) {
        val size = knownChannelIds.size
        knownChannelIds.addAll(ids)
        if (knownChannelIds.size != size) {
            CredStore.knownChannelRoomIds = knownChannelIds.toSet()
        }
    }

    /**
     * Uses the live channel list once it has loaded and the persisted set before that.
     * onRealtimeMessage uses it to skip system notifications for channel rooms.
     */
    private fun channelRoomIdsForNotify(): Set<Int> =
        if (_channels.value.isNotEmpty()) _channels.value.map { it.roomId }.toSet()
        else knownChannelIds.toSet()

    /**
     * A manual city always wins. Without one, the label depends only on whether a GPS fix exists.
     */
    fun refreshLocationLabel(gps: LocationHelper.Fix?) {
        val manual = CredStore.manualPlaceName
        _locationLabel.value = if (manual.isNullOrBlank()) {
            if (gps != null) "设备定位" else "选城市"
        } else manual
    }

    /**
     * Stores name and coordinates together. sendRichMessage then sends these coordinates with
     * source "manual" instead of the GPS fix.
     */
    fun setManualPlace(name: String, lat: Double, lon: Double) {
        CredStore.manualPlaceName = name
        CredStore.manualPlaceLat = lat
        CredStore.manualPlaceLon = lon
        _locationLabel.value = name
    }

    /**
     * Clears only the name. The stored coordinates stay, but sendRichMessage checks the name
     * first, so they stop being used.
     */
    fun clearManualPlace() {
        CredStore.manualPlaceName = null
        _locationLabel.value = ""
    }

    /**
     * The chat screen calls this after scrolling to the target so the jump does not run again on
     * recomposition.
     */
    fun consumeScrollTarget() {
        _pendingScrollMessageId.value = null
    }

    fun setReplyTarget(m: MessageOut) {
        _replyTarget.value = m
    }

    fun clearReplyTarget() {
        _replyTarget.value = null
    }

    /**
     * Clears the old error before showing the sheet, then refreshes the user's channel
     * applications.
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
     * Without a token nothing loads and the sheet keeps its last list.
     */
    fun loadChannelApps() {
        val t = token() ?: return
        viewModelScope.launch {
            loadChannelApps(this@AppViewModel, t)
        }
    }

    /**
     * With no token this returns without calling onDone.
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
            runApplyChannel(title, purpose, kind, targetRoomId, t, onDone)
        }
    }

    /**
     * A body that is blank after trimming is dropped without a request and without calling onDone.
     */
    fun updatePost(messageId: Int, body: String, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val text = body.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            updatePostStep(t, messageId, text, onDone)
        }
    }

    fun deletePost(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            deletePost(t, messageId)
        }
    }

    /**
     * The trimmed reason must have at least 2 characters; otherwise a toast shows and
     * onDone(false) runs with no request.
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
            reportPost(t, messageId, text, onDone)
        }

    }

    /**
     * On success it reloads the posts of the open post's room, when one is open, and fetches the
     * post again so the reworked text shows.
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

    /**
     * Shows a progress notice first, then reloads the channel's posts once the server accepts the
     * request.
     */
    fun aiWriteChannel(roomId: Int, title: String?, instruction: String) {
        val tk = token() ?: return
        viewModelScope.launch {
            postNotice("AI 正在写…")
            when (val r = P8SuperApi.aiWriteChannel(tk, roomId, title, instruction)) {
                is ApiResult.Ok -> { postNotice("AI 已写好，正在审核"); loadPosts(roomId) }
                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    /**
     * A blank body is ignored and onDone is not called.
     */
    fun createPost(roomId: Int, body: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        val tk = token() ?: return
        val b = body.trim()
        if (b.isEmpty()) return
        viewModelScope.launch {
            createPost(tk, roomId, b, onDone)
        }
    }

    /**
     * Public entry so screens can raise the same banner-or-toast notice as the view model.
     */
    fun showNotice(msg: String) = postNotice(msg)

    /**
     * Clears any earlier invite so the setup sheet never shows a stale link. The room id is not
     * used.
     */
    fun openInviteSetup(@Suppress("UNUSED_PARAMETER") roomId: Int) {
        _channelInvite.value = null
        _inviteSetupOpen.value = true
    }

    fun closeInviteSetup() { _inviteSetupOpen.value = false }

    fun clearChannelInvite() {
        _channelInvite.value = null
        _inviteSetupOpen.value = false
    }

    /**
     * Defaults create an invite open to anyone, with maxUses 0.
     */
    fun createChannelInvite(roomId: Int, audience: String = "anyone", audienceAccountId: Int? = null, audienceRoomId: Int? = null, maxUses: Int = 0) {
        val tk = token() ?: return
        viewModelScope.launch {
            createChannelInvite(tk, roomId, audience, audienceAccountId, audienceRoomId, maxUses)
        }
    }

    /**
     * onDone receives an empty message on success and the server message on failure, including a
     * lost session.
     */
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

    /**
     * Opening search also closes the AI tasks panel, forgets its role and clears all earlier
     * results, errors and the fallback flag.
     */
    fun openSearch()  { _searchOpen.value = true; _aiTasks.value = emptyList(); _aiTasksOpen.value = false; _aiTasksRoleId.value = 0; _searchHits.value = emptyList(); _searchAll.value = null; _searchError.value = null; _searchFallback.value = false }

    fun closeSearch() { _searchOpen.value = false }

    /**
     * A query that is blank after trimming clears the combined results without a request and
     * leaves _searching as it was.
     */
    fun searchAll(q: String) {
        val tk = token() ?: return
        val query = q.trim()
        if (query.isEmpty()) { _searchAll.value = null; _searchError.value = null; _searchFallback.value = false; return }
        _searching.value = true
        _searchError.value = null
        _searchFallback.value = false
        viewModelScope.launch {
            searchAll(tk, query)
        }
    }

    /**
     * A blank query empties the hit list without a request.
     */
    fun searchMessages(q: String) {
        val tk = token() ?: return
        val query = q.trim()
        if (query.isEmpty()) { _searchHits.value = emptyList(); return }
        _searching.value = true
        viewModelScope.launch {
            searchMessages(tk, query)
        }
    }

    /**
     * The channel is selected only if it is in the loaded list, but the post opens either way.
     * onError gets the server message if fetching the post fails.
     */
    fun openSearchPost(roomId: Int, messageId: Int, onError: ((String) -> Unit)? = null) {
        // Close search first, then open the post.
        closeSearch()
        _channels.value.firstOrNull { it.roomId == roomId }?.let { _openChannel.value = it }
        openPost(messageId, onError)
    }

    fun openFavorites() { _favoritesOpen.value = true; loadFavorites() }

    fun closeFavorites() { _favoritesOpen.value = false }

    /**
     * The loading flag guards against overlapping loads; a second call during a load returns at
     * once.
     */
    fun loadFavorites() {
        val tk = token() ?: return
        if (_favoritesLoading.value) return
        _favoritesLoading.value = true
        _favoritesError.value = null
        viewModelScope.launch {
            loadFavorites(this@AppViewModel, tk)
        }
    }

    /**
     * Closes the overlay first so the post shows. If the post cannot open, the overlay comes back
     * with a fresh list and a notice that separates a missing post from other errors.
     */
    fun openFavoritePost(p: FavoritePostOut) {
        _favoritesOpen.value = false
        openSearchPost(p.roomId, p.messageId) { msg ->
            if (isPostMissingError(msg)) postNotice("该文章已不存在，已刷新收藏列表")
            else postNotice("打开文章失败：$msg")
            _favoritesOpen.value = true
            loadFavorites()
        }
    }

    /**
     * Reloads the whole favorites list after a successful removal instead of editing it locally.
     */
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
     * Plain substring test on the lowercased message. For example, "HTTP 404" and "Post Not Found"
     * both count as missing.
     */
    private fun isPostMissingError(message: String): Boolean {
        val m = message.lowercase()
        return m.contains("404") || m.contains("not found") || m.contains("不存在")
    }

    /**
     * Ids of 0 or below are ignored. Search closes and the tab switches before the token check, so
     * with no session the UI moves and nothing else happens.
     */
    fun openSearchPerson(accountId: Int) {
        if (accountId <= 0) return
        closeSearch()
        setTab(Tab.ROOMS)
        val tk = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.openDm(tk, accountId)) {
                is ApiResult.Ok -> openRoom(r.value)

                is ApiResult.Err -> postNotice(r.message)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
            }
        }
    }

    /**
     * For a channel, the loaded list is tried first. Otherwise the channels reload once and a
     * notice shows if the room is still unknown. Other spaces open as chat rooms.
     */
    fun openSearchSpace(roomId: Int, isChannel: Boolean) {
        closeSearch()
        if (isChannel) {
            _channels.value.firstOrNull { it.roomId == roomId }?.let { _openChannel.value = it; return }
            viewModelScope.launch {
                token()?.let { loadChannels(this@AppViewModel, it) }
                _channels.value.firstOrNull { it.roomId == roomId }
                    ?.let { _openChannel.value = it }
                    ?: postNotice("频道不存在或你暂无权限")
            }
            return
        }
        setTab(Tab.ROOMS)
        openRoom(roomId)
    }

    /**
     * Passes the hit's seq so enterChat loads a window of messages before the hit instead of only
     * the newest ones.
     */
    fun openFromSearch(hit: SearchHitOut) {
        closeSearch()
        setTab(Tab.ROOMS)
        viewModelScope.launch {
            // Reload the room list once if the room isn't known yet.
            val room = _rooms.value.firstOrNull { it.id == hit.roomId }
                ?: run {
                    token()?.let { loadRooms(it) }
                    _rooms.value.firstOrNull { it.id == hit.roomId }
                }
            if (room == null) {
                postNotice("会话不存在或你已退出该会话")
                return@launch
            }
            enterChat(room, hit.messageId, hit.seq)
        }
    }

    /**
     * Stores the role before loading so loadAiTasks and the toggle and delete calls all use it.
     */
    fun openAiTasks(roleId: Int, roleName: String) {
        _aiTasksRoleId.value = roleId
        _aiTasksRoleName.value = roleName
        _aiTasksOpen.value = true
        loadAiTasks()
    }

    fun closeAiTasks() {
        _aiTasksOpen.value = false
    }

    /**
     * Does nothing until a role is chosen, so role id 0 makes no request.
     */
    fun loadAiTasks() {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        if (roleId == 0) return
        _aiTasksLoading.value = true
        viewModelScope.launch {
            loadAiTasks(token, roleId)
        }
    }

    /**
     * The role id is read when the call is made, so a later openAiTasks for another role does not
     * change a request already sent.
     */
    fun toggleAiTask(taskId: Int) {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        viewModelScope.launch {
            toggleAiTask(token, roleId, taskId)
        }
    }

    fun deleteAiTask(taskId: Int) {
        val token = token() ?: return
        val roleId = _aiTasksRoleId.value
        viewModelScope.launch {
            deleteAiTask(token, roleId, taskId)
        }
    }

    /**
     * Opening the mailbox always reloads the mail list.
     */
    fun openMailbox() {
        _mailboxOpen.value = true
        loadMails()
    }

    fun closeMailbox() {
        _mailboxOpen.value = false
    }

    /**
     * Sets the loading flag before launching; the helper is expected to clear it.
     */
    fun loadMails() {
        val token = token() ?: return
        _mailLoading.value = true
        viewModelScope.launch {
            loadMails(token)
        }

    }

    /**
     * Runs all first-screen loads side by side. The update check is not forced, so it follows the
     * 24-hour throttle.
     */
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
        // The check time is saved before the request, so a failed silent check also counts toward
        // the window. For example, after a check at 09:00 no silent check runs until 09:00 the
        // next day.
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
                    // Stored before the newer/dismissed test so the dialog can show the manifest
                    // even when no update is offered.
                    _latestUpdate.value = info
                    // 比当前版本新，且未被用户跳过，才显示更新提示/徽标
                    val newer = m.versionCode > BuildConfig.VERSION_CODE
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
                    if (force) _updateError.value = result.message ?: "检查更新失败"
                }
                is ApiResult.Unauthorized -> _updateInfo.value = null
            }
            // Runs after every result branch, so the checking spinner always stops.
            _updateChecking.value = false
        }
    }

    /** 打开"应用更新"对话框，并顺便刷新一次更新信息 */
    fun openUpdate() { _updateOpen.value = true; _updateError.value = null; checkAppUpdate(force = true) }

    fun closeUpdate() { _updateOpen.value = false }

    /** 切换自动更新（启动时后台检测+下载+通知），并写入本地持久化 */
    fun setAutoUpdate(enabled: Boolean) {
        // Changes the flow and the stored preference together so both read the same after a
        // restart.
        _autoUpdate.value = enabled
        CredStore.autoUpdateEnabled = enabled
        // 若此刻刚开启、且已有可用更新、尚未下载过，立刻后台下载（无需等下次启动）
        if (enabled && _updateInfo.value != null && _downloadedApkPath.value.isNullOrBlank()) {
            downloadUpdate(auto = true)
        }
    }

    /** 后台下载最新安装包，完成后提示安装。 */
    fun downloadUpdate(auto: Boolean = false) {
        // One download at a time, and only for an offered update. Both checks run before any flag
        // changes.
        if (_updateDownloading.value) return
        val info = _updateInfo.value ?: return
        val ctx = AppState.appContext
        _updateDownloading.value = true
        _updateProgress.value = 0
        _updateError.value = null
        viewModelScope.launch {
            try {
                val target = withContext(Dispatchers.IO) {
                    // The finished file is named after the version code, while bytes go to one
                    // fixed temp name first, so a partial download never looks like a complete
                    // APK.
                    val dir = java.io.File(ctx.cacheDir, "apk_update").apply { mkdirs() }
                    val target = java.io.File(dir, "p8super-${info.versionCode}.apk")
                    val url = java.net.URL(info.apkUrl)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.instanceFollowRedirects = true; conn.connectTimeout = 15_000; conn.readTimeout = 120_000
                    val code = conn.responseCode
                    // A non-2xx status sets the error and returns null from the IO block, which
                    // makes the outer coroutine return; the finally still clears the downloading
                    // flag.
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
                            // Capped at 99 until the file is verified. For example, 3 MB of a 12
                            // MB file gives 25. With an unknown length (0 or less) progress stays
                            // at 0.
                            if (total > 0) _updateProgress.value = ((downloaded * 100) / total).toInt().coerceIn(0, 99)
                        }
                    }
                    input.close(); conn.disconnect()
                    val expected = info.sha256
                    // Hash checking runs only when the manifest gives a SHA-256. The digest
                    // becomes lowercase hex and is compared without case, and a mismatch deletes
                    // the temp file.
                    if (!expected.isNullOrBlank()) {
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        if (!actual.equals(expected.trim(), ignoreCase = true)) {
                            tmp.delete()
                            _updateError.value = "安装包校验失败，请重新下载"
                            return@withContext null
                        }
                    }
                    // If the rename fails, for example across file systems, the temp file is
                    // copied over the target and then deleted.
                    if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
                    target
                } ?: return@launch
                // An auto download leaves progress at its last value; only a manual one marks 100.
                if (!auto) _updateProgress.value = 100
                _downloadedApkPath.value = target.absolutePath
                // An auto download only posts a system notification, while a manual one opens the
                // installer at once.
                if (auto) showUpdateNotification(info) else launchUpdateInstaller(ctx, target)
            } catch (e: Exception) {
                // Any exception, network or file, ends up here. An auto download also posts a
                // failure notification since no dialog may be open.
                _updateError.value = "下载失败：${e.message ?: "网络异常"}"
                if (auto) MessageNotifier.notifyUpdateError(ctx, "下载失败，可稍后在「应用更新」里重试")
            } finally { _updateDownloading.value = false }
        }
    }

    /**
     * If the cached APK is gone, the stale path is cleared so the next update check can download
     * again.
     */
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
        // The authority must match the FileProvider declared for the app. The read grant lets the
        // installer open the file, and NEW_TASK is needed because the context is the application
        // context. Any failure shows the same error in the dialog and as a notice.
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
        // Only the version name is passed; the notification does not install anything by itself.
        MessageNotifier.notifyUpdateAvailable(
            AppState.appContext,
            info.versionName
        )
    }

    /** 跳过当前检测到的这个版本：之后启动不再因它显示更新提示，直到有更高版本 */
    fun dismissUpdate(skipVersion: Boolean = false) {
        // Without skipVersion the prompt hides only until the next check. With it the version code
        // is stored, so that version and older ones are no longer offered.
        if (skipVersion) _updateInfo.value?.let { CredStore.dismissedUpdateVersionCode = it.versionCode }
        _updateInfo.value = null
    }

    /**
     * Reads /healthz on the IO dispatcher and pulls the "version" string out with a regex instead
     * of full JSON decoding. Any failure is swallowed and leaves the old value.
     */
    fun refreshBackendVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val url = java.net.URL(P8SuperApi.base + "/healthz")

                val c = url.openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 6000
                val text = c.inputStream.bufferedReader().readText()
                val m = Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(text)
                if (m != null) _backendVersion.value = m.groupValues[1]
                c.disconnect()
            }
        }
    }

    /**
     * Updates only the unread count from the mail list; other errors are ignored, so the badge
     * keeps its last value.
     */
    fun refreshMailUnread() {
        val token = token() ?: return
        viewModelScope.launch {
            when (val result = P8SuperApi.listMail(token)) {
                is ApiResult.Ok -> _mailUnread.value = result.value.unread
                is ApiResult.Unauthorized -> handleAuthLost(result.message)
                is ApiResult.Err -> Unit
            }
        }
    }

    /**
     * Sends nothing if the mail is not in the loaded list or is already read.
     */
    fun markMailRead(mailId: Int) {
        val token = token() ?: return
        val wasUnread = _mails.value.firstOrNull { it.id == mailId }?.let { !it.read } ?: return
        if (wasUnread == false) return
        viewModelScope.launch {
            runMarkMailRead(token, mailId, this@AppViewModel)
        }
    }

    fun markAllMailRead() {
        val token = token() ?: return
        viewModelScope.launch {
            runMarkAllMailRead(token, this@AppViewModel)
        }
    }

    fun deleteMail(mailId: Int) {
        val token = token() ?: return
        viewModelScope.launch {
            deleteMail(token, mailId)
        }
    }

    // ====== 通知中心（来自后端） ======

    fun openNotifications() { _notificationsOpen.value = true; loadNotifications(reset = true) }

    fun closeNotifications() { _notificationsOpen.value = false }

    /**
     * A reset clears the list, cursor and has-more flag before loading. The loading flag stops a
     * second load from starting at the same time.
     */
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
            loadNotifications(token)
        }
    }

    /**
     * Needs hasMore to be true and no load running. The cursor falls back to the last item's id,
     * and with an empty list there is nothing to load.
     */
    fun loadMoreNotifications() {
        val token = token() ?: return
        if (_notifLoading.value || !_notifHasMore.value) return
        // 没有游标时用已加载列表的末尾 id 当 cursor
        val cursor = notifNextCursor ?: _notifications.value.lastOrNull()?.id ?: return
        _notifLoading.value = true
        viewModelScope.launch {
            loadMoreNotifications(token, cursor)
        }
    }

    /** 只刷新未读数徽标，不拉完整列表。 */
    fun loadNotificationBadge() {
        val token = token() ?: return
        viewModelScope.launch {
            loadNotificationBadge(token)
        }
    }

    /**
     * Already-read notifications are skipped without a request.
     */
    fun markNotificationRead(notif: NotificationOut) {
        if (notif.read) return
        val token = token() ?: return
        viewModelScope.launch {
            // Mail notifications are marked through the mailbox path, and the notification is
            // marked read locally without waiting for that request.
            if (notif.kind == "mail" && notif.messageId != null) {
                // 信箱通知 → 走 mails API
                markMailRead(notif.messageId)
                _notifications.value = _notifications.value.map { if (it.id == notif.id) it.copy(read = true) else it }
                return@launch
            }
            runMarkNotificationRead(token, notif, this@AppViewModel)
        }
    }

    fun markAllNotificationsRead() {
        val token = token() ?: return
        viewModelScope.launch {
            runMarkAllNotificationsRead(token, this@AppViewModel)
        }

    }

    // ---------- 通知 ----------

    fun openNotification(notif: NotificationOut) {
        // Picks a target in order. For example, room 7 with jump message 120 opens the post if it
        // is article-like and otherwise the chat at that message. With no message, an article-like
        // notice opens the channel, and anything else opens the room.
        markNotificationRead(notif)
        _notificationsOpen.value = false
        val roomId = notif.roomId ?: 0
        val msgId = notif.jumpMessageId
        if (roomId <= 0) {
            postNotice("这条通知没有可跳转的内容")
            return
        }
        if (msgId > 0 && notif.isArticleLike) {
            openSearchPost(roomId, msgId)
            return
        }
        if (msgId > 0) {
            openRoomAtMessage(roomId, msgId)
            return
        }
        if (notif.isArticleLike) {
            val channel = _channels.value.firstOrNull { it.roomId == roomId }
            if (channel != null) {
                _openChannel.value = channel
                return
            }
            viewModelScope.launch {
                token()?.let { loadChannels(this@AppViewModel, it) }
                _channels.value.firstOrNull { it.roomId == roomId }
                    ?.let { _openChannel.value = it }
                    ?: postNotice("频道不存在或你暂无权限")
            }
            return
        }
        openRoom(roomId)
    }

    /**
     * Switches to the rooms tab first. An unknown room reloads the list once before giving up with
     * a notice.
     */
    fun openRoomAtMessage(roomId: Int, messageId: Int) {
        setTab(Tab.ROOMS)
        viewModelScope.launch {
            var room = _rooms.value.firstOrNull { it.id == roomId }
            if (room == null) {
                token()?.let { loadRooms(it) }
                room = _rooms.value.firstOrNull { it.id == roomId }
            }
            if (room == null) {
                postNotice("会话不存在或你已退出该会话")
                return@launch
            }
            enterChat(room, messageId)
        }
    }

    // ---------- 我的 AI 角色 ----------

    fun openAiManage() {
        _aiRoleErr.value = null
        _aiManageOpen.value = true
        loadMyAiRoles()
    }

    fun closeAiManage() {
        _aiManageOpen.value = false
    }

    fun clearAiRoleErr() {
        _aiRoleErr.value = null
    }

    /**
     * The name is trimmed and must not be empty; otherwise a notice shows and onDone(false) runs
     * with no request.
     */
    fun createAiRole(namePrefix: String, bio: String?, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val name = namePrefix.trim()
        if (name.isEmpty()) {
            postNotice("名字不能为空")
            onDone(false)
            return
        }
        viewModelScope.launch {
            runCreateAiRole(name, bio, t, onDone)
        }
    }

    fun updateAiRole(roleId: Int, namePrefix: String?, bio: String?, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        viewModelScope.launch {
            updateAiRole(t, roleId, namePrefix, bio, onDone)
        }
    }

    fun deleteAiRole(roleId: Int, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        viewModelScope.launch {
            deleteAiRole(t, roleId, onDone)
        }
    }

    // ---------- 治理 / 申诉 ----------

    fun openGovernance() {
        _governanceOpen.value = true
        _governanceError.value = null
        loadGovernance()
    }

    fun closeGovernance() {
        _governanceOpen.value = false
    }

    /**
     * Sets the loading flag before the helper runs; the helper is expected to clear it.
     */
    fun loadGovernance() {
        val t = token() ?: return
        _governanceLoading.value = true
        viewModelScope.launch {
            loadGovernance(this@AppViewModel, t)
        }
    }

    fun submitAppeal(ledgerId: Int, statement: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) {
        val t = token() ?: return
        viewModelScope.launch {
            submitAppeal(t, ledgerId, statement, onDone)
        }
    }

    // ---------- 角色记忆 ----------

    fun openMemory(roleId: Int, roleName: String) {
        _memoryRoleId.value = roleId
        _memoryRoleName.value = roleName
        _memoryOpen.value = true
        _memoryItems.value = emptyList()
        _memoryError.value = null
        loadMemory()
    }

    fun closeMemory() {
        _memoryOpen.value = false
    }

    fun loadMemory() {
        val t = token() ?: return
        val roleId = _memoryRoleId.value
        if (roleId <= 0) return
        _memoryLoading.value = true
        _memoryError.value = null
        viewModelScope.launch {
            loadMemory(t, roleId)
        }
    }

    /**
     * The role id is read when the call is made, not when the request finishes.
     */
    fun confirmMemoryItem(m: MemoryItemOut) {
        val t = token() ?: return
        val roleId = _memoryRoleId.value
        viewModelScope.launch {
            runConfirmMemoryItem(t, roleId, m)
        }
    }

    fun deleteMemoryItem(m: MemoryItemOut) {
        val t = token() ?: return
        val roleId = _memoryRoleId.value
        viewModelScope.launch {
            deleteMemoryItem(t, roleId, m)
        }
    }

    // ---------- 语音通话 ----------

    fun startVoiceCall(roomId: Int) {
        // Order matters: busy guard, token, then an IDLE check with a notice, then key generation.
        // voiceBusy is set only after all of these pass, so a rejected attempt leaves no flag
        // behind.
        if (voiceBusy) return
        val t = token() ?: return
        if (_voice.value.state != VoiceState.IDLE) {
            postNotice("正在通话中，请先结束当前通话")
            return
        }
        val keys = runCatching { VoiceCrypto.generateKey() }.getOrNull()
        if (keys == null) {
            voiceError("设备不支持加密语音（ECDH 不可用）")
            return
        }
        voiceBusy = true
        voiceKeys = keys
        voiceIsCaller = true
        viewModelScope.launch {
            startVoiceCall(t, roomId, keys)
        }
    }

    /**
     * A call that arrives while another is active is rejected on the server and announced. So is
     * one the device cannot encrypt. Otherwise the state becomes INCOMING with a fresh key and a
     * 30 s ring timeout.
     */
    internal fun onVoiceInvite(obj: JsonObject) {
        val raw = obj["call"] ?: return
        val call = runCatching {
            json.decodeFromJsonElement(VoiceInviteCall.serializer(), raw)
        }.getOrElse { e ->
            Log.w(VOICE_TAG, "voice_invite 解码失败：${e.message}")
            return
        }
        val t = token() ?: return
        val callerName = call.from?.name ?: "对方"
        Log.i(
            VOICE_TAG,
            "收到 voice_invite callId=${call.callId} from=$callerName state=${_voice.value.state}"
        )
        if (_voice.value.state != VoiceState.IDLE) {
            viewModelScope.launch {
                rejectVoiceInvite(t, call)
            }
            postNotice("通话中，已拒绝「$callerName」的来电")
            return
        }
        val keys = runCatching { VoiceCrypto.generateKey() }.getOrNull()
        if (keys == null) {
            postNotice("设备不支持加密语音，已拒绝来电")
            viewModelScope.launch {
                rejectVoiceInvite(t, call)
            }
            return
        }
        voiceKeys = keys
        voiceIsCaller = false
        _voice.value = VoiceUiState(
            state = VoiceState.INCOMING,
            callId = call.callId,
            roomId = call.roomId,
            peerName = callerName,
        )
        startVoiceTimeout()
        voicePendingPeerPub = call.pub
    }

    /**
     * Needs a known call id, local keys and the INCOMING state. The state becomes CONNECTING and
     * the ring timeout is cancelled before the network request.
     */
    fun acceptVoiceCall() {
        if (voiceBusy) return
        val t = token() ?: return
        val callId = _voice.value.callId
        val keys = voiceKeys ?: return
        if (callId.isBlank() || _voice.value.state != VoiceState.INCOMING) return
        voiceBusy = true
        _voice.update { it.copy(state = VoiceState.CONNECTING) }
        cancelVoiceTimeout()
        viewModelScope.launch {
            runAcceptVoiceCall(t, callId, keys)

        }
    }

    // ── WS 帧处理（voice_*）────────────────────────────────────────────────────

    internal fun onVoiceAccept(obj: JsonObject) {
        // Only the caller waits for an accept, so the callee ignores any accept frames.
        if (!voiceIsCaller) {
            Log.i(VOICE_TAG, "忽略 voice_accept：当前不是主叫")
            return
        }
        val callObj = obj["call"] ?: return
        runCatching { json.decodeFromJsonElement(VoiceAcceptCall.serializer(), callObj) }
            .onSuccess { accept ->
                val st = _voice.value.state
                val curId = _voice.value.callId
                Log.i(VOICE_TAG, "收到 voice_accept callId=${accept.callId} state=$st cur=$curId")
                when {
                    // An OUTGOING call takes an accept with a matching or blank id. Another active
                    // call with a known id rejects it. Anything else means the HTTP response has
                    // not set the call yet, so the frame waits in pendingVoiceAccept.
                    st == VoiceState.OUTGOING &&
                        (accept.callId.isBlank() || accept.callId == curId) ->
                        handleVoiceAccept(accept)
                    st != VoiceState.IDLE && curId.isNotBlank() -> {
                        Log.i(VOICE_TAG, "忽略 voice_accept：callId 不匹配（cur=$curId）")
                    }
                    else -> {
                        val prev = pendingVoiceAccept
                        // An earlier pending frame is replaced only by one that carries a call id,
                        // so a blank-id frame never overwrites a useful one.
                        if (prev == null || accept.callId.isNotBlank()) pendingVoiceAccept = accept
                        Log.i(VOICE_TAG, "voice_accept 早于 HTTP 响应，已暂存 callId=${accept.callId}")
                    }
                }
            }
            .onFailure { e -> Log.w(VOICE_TAG, "voice_accept 解码失败：${e.message}") }
    }

    /** 补处理早于 HTTP 响应到达并已暂存的 voice_accept 帧。 */
    internal fun consumePendingVoiceAccept() {
        // The frame is taken and cleared first, so it is used at most once, whether or not it
        // still matches the call.
        val accept = pendingVoiceAccept ?: return
        pendingVoiceAccept = null
        val st = _voice.value.state
        val curId = _voice.value.callId
        if (!voiceIsCaller || st != VoiceState.OUTGOING) {
            Log.i(VOICE_TAG, "丢弃暂存的 voice_accept：状态=$st")
            return
        }
        if (accept.callId.isNotBlank() && accept.callId != curId) {
            Log.i(VOICE_TAG, "丢弃暂存的 voice_accept：callId 不匹配（pending=${accept.callId} cur=$curId）")
            return
        }
        Log.i(VOICE_TAG, "消费早到的 voice_accept callId=${accept.callId}")
        handleVoiceAccept(accept)
    }

    /**
     * The timeout is cancelled before the cipher is built. If the build fails, voiceError has
     * already set the error state, so the call never shows CONNECTED.
     */
    private fun handleVoiceAccept(accept: VoiceAcceptCall) {
        cancelVoiceTimeout()
        if (!buildVoiceCipher(accept.pub)) return
        _voice.update { it.copy(state = VoiceState.CONNECTED, peerName = accept.peer?.name ?: it.peerName) }
        Log.i(VOICE_TAG, "通话已连接 callId=${_voice.value.callId}")
        startVoiceAudio()
    }

    fun rejectVoiceCall() {
        val tk = token() ?: return
        val callId = _voice.value.callId
        if (callId.isNotBlank()) viewModelScope.launch { runCatching { P8SuperApi.rejectVoiceCall(tk, callId) } }
        endVoiceLocally()
    }

    /**
     * The call always ends locally. The server is told only when a token and call id exist, and
     * that request runs without waiting.
     */
    fun hangupVoiceCall() {
        val tk = token()
        val callId = _voice.value.callId
        if (tk != null && callId.isNotBlank()) {
            viewModelScope.launch { runCatching { P8SuperApi.hangupVoiceCall(tk, callId) } }
        }
        endVoiceLocally()
    }

    /**
     * The UI flag flips even with no engine running; the engine call is wrapped so a failure does
     * not throw.
     */
    fun toggleVoiceMute() {
        val next = !_voice.value.muted
        _voice.update { it.copy(muted = next) }
        runCatching { voiceEngine?.setMuted(next) }
    }

    fun toggleVoiceSpeaker() {
        val next = !_voice.value.speaker
        _voice.update { it.copy(speaker = next) }
        runCatching { voiceEngine?.setSpeaker(next) }
    }

    fun dismissVoiceError() {
        endVoiceLocally()
    }

    // ── 语音内部实现 ──────────────────────────────────────────────────────────

    internal fun buildVoiceCipher(peerPub: String): Boolean {
        // The shared secret comes from the local private key and the peer's public key. A blank
        // peer key or a crypto error moves the call to ERROR through voiceError and returns false.
        val keys = voiceKeys ?: run { Log.w(VOICE_TAG, "buildVoiceCipher: 本地密钥不存在"); return false }
        if (peerPub.isBlank()) {
            Log.w(VOICE_TAG, "buildVoiceCipher: 对方公钥为空")
            voiceError("加密握手失败：对方公钥为空")
            return false
        }
        return runCatching {
            val shared = VoiceCrypto.sharedSecret(keys.keyPair.private, peerPub)
            // Hash of the session uid, or of null when there is no session, given to the cipher as
            // this side's id.
            val myId = CredStore.session?.uid.hashCode()
            voiceCipher = VoiceCipher(_voice.value.callId, voiceIsCaller, shared, myId)
            Log.i(VOICE_TAG, "ECDH/HKDF 密钥已建立 role=${if (voiceIsCaller) "caller" else "callee"}")
        }.onFailure { e ->
            Log.w(VOICE_TAG, "buildVoiceCipher 失败：${e.message ?: e.javaClass.simpleName}")
            voiceError("加密握手失败：${e.message ?: e.javaClass.simpleName}")
        }.isSuccess
    }

    /**
     * Needs a cipher, so it must run after buildVoiceCipher. Captured frames go out as binary
     * frames over the realtime socket, and engine errors are sent through viewModelScope into
     * voiceError.
     */
    internal fun startVoiceAudio() {
        val cipher = voiceCipher ?: run { Log.w(VOICE_TAG, "startVoiceAudio: cipher 不存在"); return }
        val ctx = AppState.appContext
        Log.i(VOICE_TAG, "启动音频引擎…")
        val engine = VoiceAudioEngine(
            context = ctx,
            cipher = cipher,
            onFrame = { frame ->
                if (voiceTxFrames == 0) Log.i(VOICE_TAG, "发送首个音频帧 len=${frame.size}")
                voiceTxFrames++
                if (voiceTxFrames % 100 == 0) Log.i(VOICE_TAG, "已发送音频帧=$voiceTxFrames")
                realtime.sendBinary(frame)
            },
            onError = { msg ->
                viewModelScope.launch { voiceError(msg) }
            },
            initialSpeaker = _voice.value.speaker,
        )
        voiceEngine = engine
        // The call timer starts only once audio starts. On failure the engine is dropped and the
        // timer never runs.
        if (engine.start()) {
            Log.i(VOICE_TAG, "音频引擎已启动，开始计时")
            startVoiceDuration()
        } else {
            Log.w(VOICE_TAG, "音频引擎启动失败（Opus/麦克风不可用）")
            voiceEngine = null
        }
    }

    /**
     * Adds one second per tick while the state is CONNECTED and stops itself on any other state,
     * so a hang-up or error needs no extra cancel.
     */
    private fun startVoiceDuration() {
        voiceDurationJob?.cancel()
        voiceDurationJob = viewModelScope.launch {
            while (true) {
                delay(1000L)
                if (_voice.value.state != VoiceState.CONNECTED) return@launch
                _voice.update { it.copy(durationSec = it.durationSec + 1) }
            }
        }
    }

    /**
     * After 30 s a call still ringing is ended. An outgoing one is hung up, an incoming one is
     * rejected, then a notice shows and local state resets. Accept or end cancels it first.
     */
    internal fun startVoiceTimeout() {
        cancelVoiceTimeout()
        voiceTimeoutJob = viewModelScope.launch {
            delay(30_000L)
            val st = _voice.value.state
            if (st != VoiceState.OUTGOING && st != VoiceState.INCOMING) return@launch
            val tk = token(); val callId = _voice.value.callId
            if (tk != null && callId.isNotBlank()) {
                runCatching {
                    if (st == VoiceState.OUTGOING) P8SuperApi.hangupVoiceCall(tk, callId)
                    else P8SuperApi.rejectVoiceCall(tk, callId)
                }
            }
            postNotice(if (st == VoiceState.OUTGOING) "对方无应答" else "未接听，语音邀请已过期")
            endVoiceLocally()
        }
    }

    private fun cancelVoiceTimeout() { voiceTimeoutJob?.cancel(); voiceTimeoutJob = null }

    /**
     * Stops the engine before destroying the cipher it uses; each step is wrapped so one failure
     * does not block the other.
     */
    private fun stopVoiceAudio() {
        runCatching { voiceEngine?.stop() }
        voiceEngine = null
        runCatching { voiceCipher?.destroy() }
        voiceCipher = null
    }

    /**
     * Resets every voice field and sets the UI state back to a default IDLE VoiceUiState. Each
     * step allows fields that are already cleared, so a second call does no harm.
     */
    internal fun endVoiceLocally() {
        voiceBusy = false
        cancelVoiceTimeout()
        voiceDurationJob?.cancel()
        voiceDurationJob = null
        stopVoiceAudio()
        voiceKeys = null
        voicePendingPeerPub = ""
        pendingVoiceAccept = null
        voiceTxFrames = 0
        voiceRxFrames = 0
        voiceIsCaller = false
        Log.i(VOICE_TAG, "")
        _voice.value = VoiceUiState()
    }

    /**
     * Keeps the ERROR state and message on screen until dismissVoiceError ends the call. Any
     * running timeout or duration job sees a state that is not ringing or connected and exits by
     * itself.
     */
    internal fun voiceError(message: String) {
        voiceBusy = false
        Log.e(VOICE_TAG, "voiceError: $message", Throwable("voiceError stack"))
        bestEffortHangup()
        stopVoiceAudio()
        voiceKeys = null
        pendingVoiceAccept = null
        _voice.update { it.copy(state = VoiceState.ERROR, error = message) }
        postNotice(message)
    }

    /** 尽力通知对端挂断 */
    internal fun bestEffortHangup(callId: String = _voice.value.callId) {
        if (callId.isBlank()) {
            Log.i(VOICE_TAG, "bestEffortHangup 跳过：无 callId")
            return
        }
        val tok = token() ?: run {
            Log.w(VOICE_TAG, "bestEffortHangup 跳过：无 token callId=$callId")
            return
        }
        Log.i(VOICE_TAG, "bestEffortHangup callId=$callId")
        viewModelScope.launch { runBestEffortHangup(tok, callId) }
    }

    /**
     * A blank call id in the event matches any current call. The notice shows only if a call was
     * actually active, and the reason maps to a fixed message.
     */
    internal fun onVoiceEnd(obj: JsonObject) {
        val evt = runCatching { json.decodeFromJsonElement<VoiceEndEvent>(obj) }.getOrNull() ?: return
        Log.i(VOICE_TAG, "收到 voice_end callId=${evt.callId} reason=${evt.reason} cur=${_voice.value.callId}")
        if (evt.callId.isNotBlank() && evt.callId != _voice.value.callId) return
        val wasActive = _voice.value.state != VoiceState.IDLE
        endVoiceLocally()
        if (wasActive) {
            val reason = when (evt.reason) {
                "timeout" -> "语音通话超时"
                "rejected" -> "对方拒绝了语音通话"
                "cancelled" -> "语音通话已取消"
                else -> "语音通话已结束"
            }
            postNotice(reason)
        }
    }

    /**
     * Must run before the socket starts delivering, which is why init calls it before the poller.
     */
    private fun setupRealtime() {
        realtime.onAuthLost = { msg -> handleAuthLost(msg) }

        // Every binary frame is treated as call audio and passed to the engine, if one exists;
        // errors from the engine are swallowed.
        realtime.onBinary = { frame ->
            voiceRxFrames++
            if (voiceRxFrames == 1) {
                Log.i(VOICE_TAG, "${frame.size}")
            }
            // 每 100 帧打一次日志
            if (voiceRxFrames % 100 == 0) Log.i(VOICE_TAG, "已收到音频帧=$voiceRxFrames")
            runCatching { voiceEngine?.onRemoteBinary(frame) }
        }

        // On reconnect the open chat is resynced and reloaded, the room list reloads when its tab
        // is visible, and group invites reload. Losing the socket during a call starts the socket
        // hang-up helper.
        realtime.onConnected = { up ->
            wsConnected = up
            if (up) {
                _chatRoom.value?.let {
                    syncRecentMessages(it.id)
                    loadMessages(it.id)
                }
                if (_tab.value == Tab.ROOMS) loadRooms()
                loadGroupInvitations()
            } else if (_voice.value.state != VoiceState.IDLE) {
                viewModelScope.launch { socketHangup() }
            }
        }

        // The type comes from the element's toString, which keeps JSON quotes, so they are
        // trimmed. Types not listed are ignored.
        realtime.onEvent = { obj ->
            val type = obj["type"]?.toString()?.trim('"')
            when (type) {
                "message" -> onRealtimeMessage(obj)
                "post_comment" -> {
                    viewModelScope.launch { postCommentEvent(obj) }
                }
                "post_comment_deleted" -> {
                    viewModelScope.launch { dispatchPostCommentDeleted(obj) }
                }
                "channel_application" -> {
                    viewModelScope.launch { channelApplicationEvent(obj) }
                }
                "voice_invite" -> {
                    viewModelScope.launch { voiceInvite(obj) }
                }
                "voice_accept" -> {
                    viewModelScope.launch { voiceAccept(obj) }
                }
                "voice_end" -> {
                    viewModelScope.launch { onVoiceEnd(obj) }
                }
                "room_deleted" -> {
                    // Room ids may come as a number or a quoted string; both parse after trimming
                    // quotes.
                    obj["room_id"]?.toString()?.trim('"')?.toIntOrNull()?.let { removeRoomLocally(it) }
                }
                "group_invite" -> {
                    obj["invitation"]?.let { el ->
                        runCatching { json.decodeFromJsonElement<GroupInvitationOut>(el) }.getOrNull()?.let {
                            viewModelScope.launch { dispatchGroupInvite(it) }
                        }
                    }
                }
                "group_application" -> {
                    viewModelScope.launch { dispatchGroupApplicationEvent(obj) }
                }
                "group_channel_application" -> {
                    viewModelScope.launch { dispatchGroupChannelApplicationEvent(obj) }
                }
                "group_roles_changed" -> {
                    viewModelScope.launch { groupRolesChangedEvent(obj) }
                }
                "group_owner_changed" -> {
                    viewModelScope.launch { groupOwnerChangedEvent(obj) }
                }
                "channel_recycled" -> {
                    viewModelScope.launch { channelRecycledEvent(obj) }
                }
                "group_announcement" -> {
                    viewModelScope.launch { groupAnnouncementEvent(obj) }
                }
                "message_revoked" -> {
                    viewModelScope.launch { messageRevoked(obj) }
                }
            }
        }
    }

    /**
     * Frames missing a room id or a decodable message are dropped before anything else runs.
     */
    private fun onRealtimeMessage(obj: JsonObject) {
        val roomId = obj["room_id"]?.toString()?.trim('"')?.toIntOrNull() ?: return
        val msgJson = obj["message"] ?: return
        val msg = runCatching { json.decodeFromJsonElement<MessageOut>(msgJson) }.getOrNull() ?: return

        val inChannel = roomId in channelRoomIdsForNotify()
        // Notifies only for other people's messages outside channel rooms, when AppState allows it
        // for the room, and never for ai_status or blank bodies.
        if (!msg.mine && !inChannel && AppState.shouldNotify(roomId)) {
            val body = msg.body
            if (msg.kind != "ai_status" && body.isNotBlank()) {
                val roomName = _rooms.value.firstOrNull { it.id == roomId }?.name
                    ?: _chatRoom.value?.takeIf { it.id == roomId }?.name
                    ?: ""
                MessageNotifier.notifyMessage(
                    ctx = AppState.appContext,
                    roomId = roomId,
                    roomName = roomName,
                    senderName = msg.senderName,
                    body = body,
                )
            }
        }

        if (_chatRoom.value?.id == roomId) {
            val maxSeq = _messages.value.lastOrNull()?.seq ?: 0
            // A gap in seq starts a resync. For example, with the last local seq at 40, an
            // incoming 43 resyncs, while 41 or a first message into an empty list does not.
            if (maxSeq > 0 && msg.seq > maxSeq + 1) {
                syncRecentMessages(roomId)
            }
            // A known id is replaced in place. Otherwise earlier ai_status rows from the same
            // sender are removed before the new message is appended, so each sender shows one
            // status line at most.
            _messages.update { list ->
                when {
                    list.any { it.id == msg.id } ->
                        list.map { if (it.id == msg.id) msg else it }
                    else -> list
                        .filterNot { it.kind == "ai_status" && it.senderId == msg.senderId }
                        .plus(msg)
                }
            }
            val lastLocal = _messages.value.lastOrNull()?.seq ?: 0
            // Only other people's messages mark the room read, up to the newest local seq.
            if (lastLocal > 0 && !msg.mine) {
                CredStore.session?.token?.let { tk ->
                    viewModelScope.launch { markRoomRead(tk, roomId, lastLocal) }

                }
            }
            // The open room's preview follows the message and its unread count drops to 0.
            // Messages for other rooms reload the room list instead.
            _rooms.update { rooms ->
                rooms.map {
                    if (it.id == roomId) it.copy(
                        lastSeq = maxOf(it.lastSeq, msg.seq),
                        lastBody = msg.body,
                        lastCreatedAt = msg.createdAt,
                        unread = 0,
                    ) else it
                }
            }
        } else {
            loadRooms()
        }
    }

    /**
     * Turning active on refreshes the profile and badge, then reloads the open chat, or else the
     * rooms or friends list when that tab shows.
     */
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
        // Cancels any earlier loop, so calling it twice never runs two pollers.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                // Skips the pass when the app is in the background or logged out, but keeps
                // looping.
                if (!pollingActive || !_loggedIn.value) continue
                if (wsConnected) {
                    val room = _chatRoom.value
                    val now = System.currentTimeMillis()
                    if (room != null && now - lastChatSyncAt > CHAT_RECONCILE_INTERVAL_MS) {
                        lastChatSyncAt = now
                        syncRecentMessages(room.id)
                    }
                    continue
                }
                // Socket down: the open chat reloads; with no chat, the current tab's list reloads
                // unless the QR sheet covers it. The notification badge reloads on each pass that
                // reaches this path.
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

    /**
     * The only token source; every action that needs a session starts here.
     */
    private fun token(): String? = CredStore.session?.token

    /**
     * Order: stop the socket so it cannot reconnect, drop the session, stop the background
     * service, clear every flow, then show the message on the logged-out screen.
     */
    internal fun handleAuthLost(msg: String) {
        realtime.stop()
        CredStore.session = null
        runCatching { P8SuperService.stop(AppState.appContext) }
        resetAllState()
        markLoggedOut(msg)
    }

    private fun markLoggedOut(msg: String) {
        _homeError.value = msg
        _loggedIn.value = false
    }

    /**
     * The name is trimmed and must not be empty; otherwise onDone(false, message) runs with no
     * request.
     */
    fun updateDisplayName(name: String, onDone: (Boolean, String?) -> Unit = { _, _ -> }) {
        val s = token() ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            onDone(false, "用户名不能为空"); return
        }
        viewModelScope.launch {
            updateDisplayName(s, trimmed, onDone)
        }
    }

    fun refreshMe() {
        // No session marks the user logged out. Otherwise the socket start runs on every call,
        // before the throttle and loading checks, so a throttled call still brings the socket up.
        val session = CredStore.session ?: run { _loggedIn.value = false; return }
        realtime.start(session.token)
        val now = System.currentTimeMillis()
        if (now - lastAutoRefreshAt < AUTO_REFRESH_MIN_INTERVAL_MS) return
        lastAutoRefreshAt = now
        if (_homeLoading.value) return
        _homeLoading.value = true
        _homeError.value = null
        viewModelScope.launch {
            when (val r = P8SuperApi.me(session.token)) {
                is ApiResult.Ok -> { _account.value = r.value.account; _devices.value = r.value.devices; _homeError.value = null }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> _homeError.value = r.message
            }
            _homeLoading.value = false
        }
    }

    /**
     * Zeroes the throttle so refreshMe fetches at once, then reloads rooms and friends too.
     */
    fun forceRefresh() {
        lastAutoRefreshAt = 0L
        refreshMe()
        loadRooms()
        loadFriends()
    }

    /**
     * Switching to the current tab does nothing. Any real switch closes the chat, QR sheet,
     * channel and post before loading the new tab.
     */
    fun setTab(t: Tab) {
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

    /**
     * Clears the previous hint and requests a fresh friend invite for the QR.
     */
    fun openMyQr() {
        _showMyQr.value = true
        _inviteHint.value = null
        createInvite()
    }

    /**
     * Clears the invite and messages; the friends list reloads because the QR sheet may have added
     * a friend.
     */
    fun closeMyQr() {
        _showMyQr.value = false
        _invite.value = null
        _inviteError.value = null
        _inviteHint.value = null
        if (_tab.value == Tab.FRIENDS) loadFriends()
    }

    /**
     * The spinner shows only before the first successful load, so later refreshes happen quietly.
     */
    fun loadChannels() {
        val s = token() ?: return
        if (!channelsLoadedOnce) _communityLoading.value = true
        viewModelScope.launch {
            loadChannels(this@AppViewModel, s)
        }
    }

    fun toggleChannelPin(c: ChannelOut) {
        val s = token() ?: return
        viewModelScope.launch {
            toggleChannelPin(s, c)
        }
    }

    /**
     * Remembers the room as a channel so its chat messages never trigger notifications, then shows
     * any saved invite code and loads the first page of posts.
     */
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

    /**
     * Does nothing when no code is saved for the room. The expiry is added only when one is
     * stored.
     */
    fun loadInviteCode(roomId: Int) {
        val code = InviteCodeStore.code(roomId) ?: return
        _inviteCodes.update { it + (roomId to code) }
        InviteCodeStore.expiry(roomId)?.let { expiry ->
            _inviteExpiries.update { it + (roomId to expiry) }
        }
    }

    // An unparsable expiry counts as not expired.
    private fun isSavedInviteExpired(roomId: Int): Boolean {
        // A room with no stored expiry also counts as not expired.
        val expiry = InviteCodeStore.expiry(roomId) ?: return false
        return runCatching { Instant.parse(expiry).isBefore(Instant.now()) }.getOrDefault(false)
    }

    /**
     * Always requests an open, unlimited invite. A reply without a token is treated as failure and
     * nothing is saved.
     */
    fun generateChannelInviteCode(roomId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            postNotice("正在生成邀请码…")
            val req = CreateInviteReq(audience = "anyone", maxUses = 0)
            when (val r = P8SuperApi.createChannelInvite(t, roomId, req)) {
                is ApiResult.Ok -> {
                    val token = r.value.token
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

    /**
     * The saved code must exist and be unexpired. The deep link is preferred, and the raw code is
     * sent when no link was saved.
     */
    fun sendChannelInviteToFriend(friendAccountId: Int, roomId: Int, channelName: String) {
        val s = token() ?: return
        val code = InviteCodeStore.code(roomId)
        if (code.isNullOrBlank()) {
            postNotice("请先生成邀请码"); return
        }
        if (isSavedInviteExpired(roomId)) {
            postNotice("邀请码已过期，请重新生成"); return
        }
        val link = InviteCodeStore.link(roomId)?.takeIf { it.isNotBlank() } ?: code
        viewModelScope.launch {
            sendChannelInviteToFriend(s, friendAccountId, channelName, link, code)
        }
    }

    fun leaveChannel(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch {
            leaveChannel(s, roomId)
        }
    }

    /**
     * Clears the cursor before the first-page load so paging starts again from the top.
     */
    fun loadPosts(roomId: Int) {
        val s = token() ?: return
        postsNextCursor = null
        _postsLoading.value = true
        viewModelScope.launch {
            loadPosts(s, roomId)
        }
    }

    /**
     * Needs hasMore and no load in progress. The cursor falls back to the last post's message id,
     * and with no posts there is nothing to load.
     */
    fun loadMorePosts(roomId: Int) {
        val s = token() ?: return
        if (_postsLoading.value || !_postsHasMore.value) return
        val cursor = postsNextCursor ?: _posts.value.lastOrNull()?.messageId ?: return
        _postsLoading.value = true
        viewModelScope.launch {
            loadMorePosts(s, roomId, cursor)
        }

    }

    /**
     * Resets comments and the AI guide at once so the old post's data never shows under the new
     * one. The post itself changes only when the fetch succeeds.
     */
    fun openPost(messageId: Int, onError: ((String) -> Unit)? = null) {
        val t = token() ?: return

        // 切帖子时重置评论状态，避免旧评论闪现
        _postComments.value = emptyList()
        commentsNextCursor = null
        _commentsHasMore.value = false
        _postCommentError.value = null
        _postGuide.value = null
        _postGuideError.value = null

        viewModelScope.launch {
            when (val r = P8SuperApi.getPost(t, messageId)) {
                is ApiResult.Ok -> _currentPost.value = r.value
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> onError?.invoke(r.message)
            }
        }
    }

    /**
     * Clears the post and the comment and guide state that openPost resets.
     */
    fun closePost() {
        _currentPost.value = null
        _postComments.value = emptyList()
        commentsNextCursor = null
        _commentsHasMore.value = false
        _postCommentError.value = null
        _postGuide.value = null
        _postGuideError.value = null
    }

    /** 将后端/上游 AI 错误转换成小白用户能读懂的中文提示 */
    internal fun friendlyAiError(raw: String): String {
        val s = raw.lowercase()
        return when {
            s.contains("429") || s.contains("too many") || s.contains("rate") ->
                "AI 总结太频繁了，请稍后再试"
            s.contains("502") || s.contains("503") || s.contains("504") ||
                s.contains("bad gateway") ->
                "AI 服务暂时不可用，请稍后重试"
            s.contains("422") || s.contains("invalid") ->
                "问题格式不正确，请调整后重试"
            raw.isBlank() -> "AI 暂时没有返回结果，请重试"
            else -> "AI 请求失败：$raw"
        }
    }

    // ---------------- AI 总结 / 问答 / 帖子导读 ----------------

    fun summarizeRoom() {
        // Works only in group rooms and only once at a time. The old summary is cleared before
        // loading.
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        if (_roomSummaryLoading.value) return

        if (room.type != "group") {
            postNotice("只有群聊可以使用 AI 总结")
            return
        }

        _roomSummaryLoading.value = true
        _roomSummaryError.value = null
        _roomSummary.value = null

        viewModelScope.launch {
            summarizeRoom(t, room)
        }
    }

    fun clearRoomSummary() {
        _roomSummary.value = null
        _roomSummaryError.value = null
        _roomSummaryLoading.value = false
    }

    /**
     * The question is trimmed and cut to 500 characters, so a 600-character question sends its
     * first 500. A blank one sets an error without a request.
     */
    fun askRoomAi(question: String) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        if (room.type != "group") {
            postNotice("只有群聊可以问 AI")
            return
        }
        val q = question.trim().take(500)
        if (q.isBlank()) {
            _roomAskError.value = "请输入问题（1..500 字）"
            return
        }
        if (_roomAsking.value) return

        _roomAsking.value = true
        _roomAskError.value = null
        _roomAsk.value = null

        viewModelScope.launch {
            runAskRoomAi(t, room, q)
        }
    }

    fun clearRoomAsk() {
        _roomAsk.value = null
        _roomAskError.value = null
        _roomAsking.value = false
    }

    /**
     * One guide request at a time; the old guide is cleared before loading.
     */
    fun summarizePost(messageId: Int) {
        val t = token() ?: return
        if (_postGuideLoading.value) return

        _postGuideLoading.value = true
        _postGuideError.value = null
        _postGuide.value = null

        viewModelScope.launch {
            summarizePost(t, messageId)
        }
    }

    fun clearPostGuide() {
        _postGuide.value = null
        _postGuideError.value = null
        _postGuideLoading.value = false
    }

    // ---------------- 订阅状态 ----------------

    fun loadSubscriptions() {
        // Loads once per view model. The flag is set elsewhere, and resetAllState does not reset
        // it.
        if (subscriptionsLoadedOnce) return
        val t = token() ?: return

        viewModelScope.launch {
            loadSubscriptions(t)
        }
    }

    /**
     * Passes the current membership so the helper knows whether to subscribe or unsubscribe.
     */
    fun toggleSubscribe(roomId: Int) {
        val t = token() ?: return
        val isSubscribed = _subscribedChannelIds.value.contains(roomId)

        viewModelScope.launch {
            toggleSubscribe(t, roomId, isSubscribed)
        }
    }

    // ---------------- 帖子点赞 / 收藏 / 置顶 ----------------

    internal fun applyPostAction(
        messageId: Int,
        isLike: Boolean = false,
        isFavorite: Boolean = false,
        isPinned: Boolean = false,
        out: PostActionOut,
    ) {
        // Server values win. A missing flag is taken as the toggle of the current one, and a
        // missing count moves by one and never goes below 0. For example, liked false with 5 likes
        // and an empty reply gives liked true with 6.
        _currentPost.update { cur ->
            if (cur != null && cur.messageId == messageId) {
                cur.copy(
                    liked = if (isLike) (out.liked ?: !cur.liked) else cur.liked,
                    likeCount = if (isLike) out.likeCount ?: (cur.likeCount + (if (out.liked ?: !cur.liked) 1 else -1)).coerceAtLeast(0) else cur.likeCount,
                    favorited = if (isFavorite) (out.favorited ?: !cur.favorited) else cur.favorited,
                    favoriteCount = if (isFavorite) out.favoriteCount ?: (cur.favoriteCount + (if (out.favorited ?: !cur.favorited) 1 else -1)).coerceAtLeast(0) else cur.favoriteCount,
                    pinned = if (isPinned) (out.pinned ?: !cur.pinned) else cur.pinned,
                    commentCount = out.commentCount ?: cur.commentCount,
                )
            } else cur
        }

        // Applies the same rule to the matching post in the channel list so the list and the
        // detail view agree.
        _posts.update { list ->
            list.map { p ->
                if (p.messageId != messageId) p else {
                    p.copy(
                        liked = if (isLike) (out.liked ?: !p.liked) else p.liked,
                        likeCount = if (isLike) out.likeCount ?: (p.likeCount + (if (out.liked ?: !p.liked) 1 else -1)).coerceAtLeast(0) else p.likeCount,
                        favorited = if (isFavorite) (out.favorited ?: !p.favorited) else p.favorited,
                        favoriteCount = if (isFavorite) out.favoriteCount ?: (p.favoriteCount + (if (out.favorited ?: !p.favorited) 1 else -1)).coerceAtLeast(0) else p.favoriteCount,
                        pinned = if (isPinned) (out.pinned ?: !p.pinned) else p.pinned,
                        commentCount = out.commentCount ?: p.commentCount,
                    )
                }
            }
        }
    }

    fun togglePostLike(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            togglePostLike(t, messageId)
        }
    }

    fun togglePostFavorite(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            togglePostFavorite(t, messageId)
        }
    }

    fun togglePostPin(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            togglePostPin(t, messageId)
        }
    }

    // ---------------- 评论 ----------------

    fun loadComments(messageId: Int, reset: Boolean = true) {
        // Only one comment load at a time. A reset clears the list and cursor first, and the error
        // is cleared before each load.
        val t = token() ?: return
        if (_commentsLoading.value) return

        if (reset) {
            _postComments.value = emptyList()
            commentsNextCursor = null
            _commentsHasMore.value = false
        }

        _commentsLoading.value = true
        _postCommentError.value = null

        viewModelScope.launch {
            loadComments(this@AppViewModel, t, messageId)
        }
    }

    /**
     * Needs hasMore and no load running. The cursor falls back to the last comment id, and with no
     * comments there is nothing to load.
     */
    fun loadMoreComments(messageId: Int) {
        val t = token() ?: return
        if (_commentsLoading.value || !_commentsHasMore.value) return
        val cursor = commentsNextCursor ?: _postComments.value.lastOrNull()?.id ?: return
        _commentsLoading.value = true

        viewModelScope.launch {
            loadMoreComments(t, messageId, cursor)
        }
    }

    /**
     * Blank text or a send already running stops here without a request.
     */
    fun addPostComment(messageId: Int, body: String) {
        val t = token() ?: return
        val text = body.trim()
        if (text.isEmpty() || _commentSending.value) return

        _commentSending.value = true
        _postCommentError.value = null

        viewModelScope.launch {
            runAddPostComment(t, messageId, text)
        }
    }

    fun deletePostComment(messageId: Int, commentId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            deletePostComment(t, messageId, commentId)
        }

    }

    // keepMinusOne：减一（不低于 0）；add：在原值上加 count；否则直接设为 count
    internal fun updatePostCommentCount(
        messageId: Int,
        count: Int,
        add: Boolean,
        keepMinusOne: Boolean = false,
    ) {
        // For example, with 4 comments: keepMinusOne gives 3, add with count 1 gives 5, and a
        // plain set with count 9 gives 9. keepMinusOne is checked first and never goes below 0.
        _currentPost.update { cur ->
            if (cur != null && cur.messageId == messageId) {
                val newCount = when {
                    keepMinusOne -> (cur.commentCount - 1).coerceAtLeast(0)
                    add -> count + cur.commentCount
                    else -> count
                }
                cur.copy(commentCount = newCount)
            } else cur
        }
        _posts.update { list ->
            list.map { p ->
                if (p.messageId != messageId) p else {
                    val newCount = when {
                        keepMinusOne -> (p.commentCount - 1).coerceAtLeast(0)
                        add -> count + p.commentCount
                        else -> count
                    }
                    p.copy(commentCount = newCount)
                }
            }
        }
    }

    /**
     * The post id is read from post_id or message_id. With no id, the comment goes into whatever
     * comment list is open. A comment with a known id replaces the old one, and any other is
     * appended.
     */
    internal fun onPostCommentEvent(obj: JsonObject) {
        val messageId = obj["post_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj["message_id"]?.toString()?.trim()?.toIntOrNull()
        val commentEl = obj["comment"] ?: return
        val comment = runCatching { json.decodeFromJsonElement(CommentOut.serializer(), commentEl) }.getOrNull() ?: return
        if (messageId == null || _currentPost.value?.messageId == messageId) {
            _postComments.update { old ->
                if (old.any { it.id == comment.id }) old.map { if (it.id == comment.id) comment else it } else old + comment
            }
        }
        if (messageId != null) updatePostCommentCount(messageId, 1, add = true)
    }

    /**
     * Marks the comment deleted and clears its body instead of removing it, so the thread layout
     * stays. The count drops by one, not below 0.
     */
    internal fun onPostCommentDeletedEvent(obj: JsonObject) {
        val messageId = obj["post_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj["message_id"]?.toString()?.trim()?.toIntOrNull()
        val commentId = obj["comment_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj[""]?.toString()?.trim()?.toIntOrNull()
            ?: return
        if (messageId == null || _currentPost.value?.messageId == messageId) {
            _postComments.update { old ->
                old.map {
                    if (it.id == commentId) it.copy(body = "", deleted = true) else it

                }
            }
        }
        if (messageId != null) updatePostCommentCount(messageId, 0, add = false, keepMinusOne = true)
    }

    // ---------- 成员 ----------
    fun loadMyAiRoles() {
        val t = token() ?: return
        viewModelScope.launch {
            loadMyAiRoles(t)
        }
    }

    /**
     * Only loads the members list; the chat screen decides when, for example enterChat and group
     * events.
     */
    fun loadMembers(roomId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            loadMembers(t, roomId)
        }
    }

    fun addAiToRoom(aiRoleId: Int, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch {
            runAddAiToRoom(t, room, aiRoleId, onDone)
        }
    }

    /**
     * The text is trimmed and cut to 1000 characters; an empty result is still sent.
     */
    fun saveAnnouncement(text: String) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        val next = text.trim().take(1000)
        viewModelScope.launch {
            saveAnnouncement(t, room, next)
        }
    }

    /**
     * Needs an account id, so members without one are ignored. AI members and group owners are
     * refused with a notice before any request.
     */
    fun setMemberAdmin(member: MemberOut, admin: Boolean) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        val targetAccountId = member.accountId ?: return
        if (member.isAi || member.isOwnerGroup) {
            postNotice("AI 助理和群主不能设为管理员")
            return
        }
        viewModelScope.launch {
            setMemberAdmin(t, room, targetAccountId, admin)
        }
    }

    /**
     * The room id comes from room_id or space_id. A missing id means the current chat room.
     */
    internal fun onGroupMetaEvent(obj: JsonObject, isAnnouncement: Boolean) {
        val roomId = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj["space_id"]?.toString()?.trim()?.toIntOrNull()
        if (isAnnouncement) {
            // The primitive's content is used so the text has no JSON quotes. A missing field
            // leaves the room alone, while "null" or blank clears the announcement.
            val rawAnnouncement = obj["announcement"]?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }
            // 事件中没有公告字段时不改动当前房间
            if (rawAnnouncement != null) {
                val announcement = rawAnnouncement
                    .takeIf { it != "null" }
                    ?.trim()
                    ?.ifBlank { null }
                val updatedAt = obj["announcement_updated_at"]?.toString()
                    ?.takeIf { it != "null" }
                    ?.trim()
                _chatRoom.update { room ->
                    if (room == null || (roomId != null && room.id != roomId)) room
                    else room.copy(
                        announcement = announcement,
                        announcementUpdatedAt = updatedAt ?: room.announcementUpdatedAt,
                    )
                }
            }
        }
        // Refreshes members when the event is for the open room, otherwise the room list, and then
        // shows a toast.
        viewModelScope.launch {
            val currentRoom = _chatRoom.value
            if (currentRoom != null && (roomId == null || currentRoom.id == roomId)) {
                loadMembers(currentRoom.id)
            } else {
                loadRooms()
            }
            postToast(if (isAnnouncement) "群公告已更新" else "群成员角色已更新")
        }
    }

    /**
     * Adds the role if absent and removes it if present, by building a new list.
     */
    fun toggleMention(aiRoleId: Int) {
        _mentions.update { old ->
            if (aiRoleId in old) old - aiRoleId else old + aiRoleId
        }
    }

    fun clearMentions() {
        _mentions.value = emptyList()
    }

    fun renameFriend(accountId: Int, alias: String?) {
        val t = token() ?: return
        viewModelScope.launch {
            renameFriend(t, accountId, alias)
        }
    }

    fun setFriendBlocked(accountId: Int, blocked: Boolean) {
        val t = token() ?: return
        viewModelScope.launch {
            setFriendBlocked(t, accountId, blocked)
        }
    }

    fun removeFriend(accountId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            removeFriend(t, accountId)
        }
    }

    fun loadFriends() {
        val t = token() ?: return
        viewModelScope.launch {
            loadFriends(this@AppViewModel, t)
        }
    }

    /**
     * One invite request at a time; the error is cleared first.
     */
    fun createInvite() {
        val t = token() ?: return
        if (_inviteLoading.value) return
        _inviteLoading.value = true
        _inviteError.value = null
        viewModelScope.launch {
            createInvite(t)
        }
    }

    /** 统一扫码入口：按 URL 路径区分频道邀请与好友邀请。 */
    fun handleQr(raw: String) {
        val text = raw.trim()
        // Any text containing "/channel" counts as a channel invite, and a token is then required.
        // Everything else goes to the friend path.
        if (text.contains("/channel")) {
            val code = TokenParser.extract(text)
            if (code == null) { postToast("这不是有效的频道邀请"); return }
            redeemChannelInvite(code)
        } else {
            redeemFriendQr(text)
        }
    }

    /**
     * Every result, including an unreadable code, reopens the QR sheet so the hint or error shows
     * there.
     */
    fun redeemFriendQr(raw: String) {
        val t = token() ?: return
        val code = parseFriendToken(raw)
        if (code == null) {
            _inviteHint.value = null
            _inviteError.value = "这不是有效的加好友二维码"
            _showMyQr.value = true
            return
        }
        viewModelScope.launch {
            when (val r = P8SuperApi.redeemInvite(t, code)) {
                is ApiResult.Ok -> {
                    _inviteError.value = null
                    _inviteHint.value = "已添加好友"
                    _showMyQr.value = true
                    loadFriends()
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> {
                    _inviteHint.value = null
                    _inviteError.value = r.message
                    _showMyQr.value = true
                }
            }
        }
    }

    /**
     * Skips while a load runs. The spinner shows only before the first successful load.
     */
    fun loadRooms() {
        val t = token() ?: return
        if (_roomsLoading.value) return // 避免重复加载
        if (!roomsLoadedOnce) _roomsLoading.value = true
        viewModelScope.launch {
            loadRooms(t)
        }
    }

    /**
     * setTab runs before openRoom, because setTab closes any open chat.
     */
    fun openChatWithFriend(f: FriendOut) {
        val t = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.openDm(t, f.accountId)) {
                is ApiResult.Ok -> { setTab(Tab.ROOMS); openRoom(r.value) }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    fun openAssistantChat() {
        val t = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.openAssistantChat(t)) {
                is ApiResult.Ok -> { setTab(Tab.ROOMS); openRoom(r.value) }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> postNotice(r.message)
            }
        }
    }

    // ---------- 申请加入群 ----------

    fun openGroupApply() {
        _groupApplyOpen.value = true
        _groupApplyErr.value = null
        loadGroupApplications()
    }

    fun closeGroupApply() {
        _groupApplyOpen.value = false
    }

    fun clearGroupApplyErr() {
        _groupApplyErr.value = null
    }

    fun loadGroupApplications() {
        val t = token() ?: return
        viewModelScope.launch {
            loadGroupApplications(t)

        }
    }

    /**
     * Title and purpose are trimmed. An empty title or a purpose under 4 characters sets an error
     * and calls onDone(false) with no request.
     */
    fun applyGroup(title: String, purpose: String, onDone: (Boolean) -> Unit) {
        val s = token() ?: return
        val t = title.trim()
        val p = purpose.trim()
        if (t.isEmpty()) {
            _groupApplyErr.value = "群名不能为空"
            onDone(false)
            return
        }
        if (p.length < 4) {
            _groupApplyErr.value = "用途至少 4 个字"
            onDone(false)
            return
        }
        viewModelScope.launch { runApplyGroup(s, t, p, onDone) }
    }

    // A JSON string's toString() keeps its quotes; strip them to get the plain value.
    private fun groupAppField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * Events without a status are ignored. Approval also reloads rooms so the new group shows, and
     * each valid event refreshes the applications and the mail badge.
     */
    internal fun onGroupApplicationEvent(obj: JsonObject) {
        val status = groupAppField(obj, "status") ?: return
        val title = groupAppField(obj, "title").orEmpty()
        val reason = groupAppField(obj, "reason").orEmpty()
        when (status) {
            "approved" -> {
                postNotice("建群申请已通过" + (if (title.isNotBlank()) title else ""))
                loadRooms()
            }
            "rejected" -> {
                postNotice("建群申请未通过" + (if (reason.isNotBlank()) reason else ""))
            }
            else -> postNotice(status)
        }
        loadGroupApplications()
        refreshMailUnread()
    }

    private fun groupChannelAppField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * Each status, known or not, reloads channels, channel applications and the mail badge.
     */
    internal fun onGroupChannelApplicationEvent(obj: JsonObject) {
        val status = groupChannelAppField(obj, "status") ?: return
        val title = groupChannelAppField(obj, "title").orEmpty()
        val reason = groupChannelAppField(obj, "reason").orEmpty()
        when (status) {
            "approved" -> postNotice("群频道已开通" + (if (title.isNotBlank()) title else ""))
            "rejected" -> {
                postNotice("群频道申请未通过" + (if (reason.isNotBlank()) reason else ""))
            }
            else -> postNotice(status)
        }
        loadChannels()
        loadChannelApps()
        refreshMailUnread()
    }

    private fun channelAppField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * Events without a status are ignored; each valid one refreshes channels, applications and the
     * mail badge.
     */
    internal fun onChannelApplicationEvent(obj: JsonObject) {
        val status = channelAppField(obj, "status") ?: return
        val kind = channelAppField(obj, "kind").orEmpty()
        val title = channelAppField(obj, "title").orEmpty()
        val reason = channelAppField(obj, "reason").orEmpty()
        val prefix = when (kind) {
            "invite", "" -> ""
            else -> ""
        }
        when (status) {
            "approved" -> postNotice(prefix + (if (title.isNotBlank()) title else ""))
            "rejected" -> postNotice(prefix + (if (reason.isNotBlank()) reason else ""))
            else -> postNotice(prefix + status)
        }
        loadChannels()
        loadChannelApps()
        refreshMailUnread()
    }

    private fun channelRecycledField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * A recycled channel that is open is closed before the lists reload.
     */
    internal fun onChannelRecycledEvent(obj: JsonObject) {
        val roomId = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
        val title = channelRecycledField(obj, "title").orEmpty()
        postNotice(
            "邀请频道已回收" +
                (if (title.isNotBlank()) title else "") +
                "（10 天内阅读量不足 5）"
        )
        if (roomId != null && _openChannel.value?.roomId == roomId) {
            closeChannel()
        }
        loadChannels()
        loadChannelApps()
        refreshMailUnread()
    }

    /**
     * Reloads members, rooms and channels, since an owner change can alter all three.
     */
    internal fun refreshAfterOwnerChange(roomId: Int) {
        loadMembers(roomId)
        loadRooms()
        loadChannels()
    }

    private fun groupOwnerField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

    /**
     * Members reload only when the event is for the open chat; rooms, channels and the mail badge
     * always reload.
     */
    internal fun onGroupOwnerChangedEvent(obj: JsonObject) {
        val action = groupOwnerField(obj, "action").orEmpty()
        val ownerName = groupOwnerField(obj, "owner_name").orEmpty()
        val roomId = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
        postNotice(
            when (action) {
                "relinquish" -> "群主已放弃身份"
                else -> if (ownerName.isNotBlank()) ownerName else ""
            }
        )
        if (roomId != null && _chatRoom.value?.id == roomId) {
            loadMembers(roomId)
        }
        loadRooms()
        loadChannels()
        refreshMailUnread()
    }

    /**
     * All three owner actions work on the chat open when called; with no chat they do nothing.
     */
    fun claimGroupOwner(onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch { runClaimGroupOwner(s, room, onDone) }
    }

    fun transferGroupOwner(accountId: Int, onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch { transferGroupOwner(s, room, accountId, onDone) }
    }

    fun relinquishGroupOwner(onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.relinquishOwner(s, room.id)) {
                is ApiResult.Ok -> { postNotice("已放弃群主身份"); refreshAfterOwnerChange(room.id); onDone(true) }
                is ApiResult.Unauthorized -> { handleAuthLost(r.message); onDone(false) }
                is ApiResult.Err -> { postNotice(r.message); onDone(false) }
            }
        }
    }

    /**
     * An expiry that cannot be parsed counts as not expired.
     */
    internal fun isInviteExpired(inv: GroupInvitationOut): Boolean =
        runCatching {
            Instant.parse(inv.expiresAt).isBefore(Instant.now())
        }.getOrDefault(false)

    /**
     * Expired and already-seen invitations are dropped. The first one shows at once and later ones
     * wait in order.
     */
    internal fun enqueueGroupInvite(inv: GroupInvitationOut) {
        if (isInviteExpired(inv)) return
        if (inv.id in seenInviteIds) return
        seenInviteIds.add(inv.id)
        if (_incomingInvite.value == null) {
            _incomingInvite.value = inv
        } else {
            inviteQueue.add(inv)
        }
    }

    /**
     * Shows the next queued invite that has not expired, dropping expired ones; an empty queue
     * leaves nothing shown.
     */
    private fun nextIncomingInvite() {
        _incomingInvite.value = null
        while (inviteQueue.isNotEmpty()) {
            val next = inviteQueue.removeAt(0)
            if (!isInviteExpired(next)) {
                _incomingInvite.value = next
                break
            }
        }
    }

    fun loadGroupInvitations() {
        val s = token() ?: return
        viewModelScope.launch { loadGroupInvitations(s) }
    }

    /**
     * Advances only if the given id is the one on screen.
     */
    internal fun clearIncomingInvite(id: Int) {
        if (_incomingInvite.value?.id == id) {
            nextIncomingInvite()
        }
    }

    fun acceptGroupInvite() {
        val inv = _incomingInvite.value ?: return
        val s = token() ?: return
        viewModelScope.launch { runAcceptGroupInvite(s, inv) }
    }

    /**
     * A server error still moves on to the next invite after the notice.
     */
    fun rejectGroupInvite() {
        val inv = _incomingInvite.value ?: return
        val s = token() ?: return
        viewModelScope.launch {
            when (val r = P8SuperApi.rejectGroupInvitation(s, inv.id)) {
                is ApiResult.Ok -> clearIncomingInvite(inv.id)
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> { postNotice(r.message); clearIncomingInvite(inv.id) }
            }
        }
    }

    /**
     * Moves on without a server call; the seen-id set keeps the same invite from coming back this
     * session.
     */
    fun dismissGroupInvite() {
        nextIncomingInvite()
    }

    fun deleteRoom(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch { deleteRoom(s, roomId) }
    }

    fun leaveRoom(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch { leaveRoom(s, roomId) }
    }

    /**
     * Also closes the chat if it was open, so the screen does not stay on a deleted room.
     */
    internal fun removeRoomLocally(roomId: Int) {
        _rooms.update { list -> list.filter { it.id != roomId } }
        if (_chatRoom.value?.id == roomId) {
            _chatRoom.value = null
            AppState.currentRoomId = null
            _messages.value = emptyList()
        }
    }

    /**
     * An empty list or no open chat does nothing.
     */
    fun inviteToCurrentRoom(accountIds: List<Int>, onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        if (accountIds.isEmpty()) return
        viewModelScope.launch { inviteToCurrentRoom(s, room, accountIds, onDone) }

    }

    fun openRoom(room: RoomOut) {
        // A plain open loads the newest messages with no scroll target.
        enterChat(room, scrollToMessageId = null, aroundSeq = 0)
    }

    fun openRoom(roomId: Int) {
        // An unknown room reloads the list once; if it is still missing, nothing opens and no
        // notice shows.
        val room = _rooms.value.firstOrNull { it.id == roomId }
        if (room != null) {
            openRoom(room)
            return
        }
        viewModelScope.launch {
            token()?.let { loadRooms(it) }
            _rooms.value.firstOrNull { it.id == roomId }?.let { openRoom(it) }
        }
    }

    /** 进入群聊。*/
    private fun enterChat(
        room: RoomOut,
        scrollToMessageId: Int? = null,
        aroundSeq: Int = 0,
    ) {
        // Resets every per-room field before loading so nothing from the previous chat leaks in,
        // and clears that room's system notifications.
        _chatRoom.value = room
        AppState.currentRoomId = room.id
        com.calvelia.p8super.util.MessageNotifier.clearRoom(com.calvelia.p8super.util.AppState.appContext, room.id)
        _messages.value = emptyList()
        _chatError.value = null
        _mentions.value = emptyList()
        _members.value = emptyList()
        _pendingScrollMessageId.value = scrollToMessageId
        _pendingAttachment.value = null
        _pendingFiles.value = emptyList()
        _roomSummary.value = null
        _roomSummaryError.value = null
        _roomSummaryLoading.value = false
        _roomAsk.value = null
        _roomAskError.value = null
        _roomAsking.value = false
        _messagesLoading.value = true
        loadMembers(room.id)
        loadMyAiRoles()
        // Starts 30 before the target. For example, seq 100 gives 70 and seq 20 gives 0. With no
        // target, null lets loadMessages use the newest local seq.
        val initialAfter = if (aroundSeq > 0) maxOf(0, aroundSeq - 30) else null
        loadMessages(room.id, initialAfter = initialAfter)
    }

    /**
     * Mirrors enterChat's reset; the rooms list reloads so previews and unread counts update.
     */
    fun closeChat() {
        _chatRoom.value = null
        AppState.currentRoomId = null
        _messages.value = emptyList()
        _chatError.value = null
        _messagesLoading.value = false
        _loadingOlder.value = false
        _pendingScrollMessageId.value = null
        _roomSummary.value = null
        _roomSummaryError.value = null
        _roomSummaryLoading.value = false
        _roomAsk.value = null
        _roomAskError.value = null
        _roomAsking.value = false
        _pendingAttachment.value = null
        _pendingFiles.value = emptyList()
        if (_tab.value == Tab.ROOMS) loadRooms()
    }

    fun syncRecentMessages(roomId: Int) {
        val token = token() ?: return
        // Stamped before the request so the poller waits a full interval after any manual or
        // reconnect sync.
        lastChatSyncAt = System.currentTimeMillis()
        viewModelScope.launch { syncRecentMessages(token, roomId) }
    }

    fun loadMessages(roomId: Int, initialAfter: Int? = null) {
        val token = token() ?: run {
            _messagesLoading.value = false
            return
        }
        // Without an explicit start, the cursor is the newest local seq, or 0 for an empty list,
        // so only newer messages are fetched.
        val cursor = initialAfter ?: _messages.value.lastOrNull()?.seq ?: 0
        _messagesLoading.value = true
        viewModelScope.launch { loadMessages(cursor, token, roomId) }
    }

    fun loadOlderMessages(roomId: Int) {
        val token = token() ?: return
        // Skips while any load runs. Oldest seq 1 or below means the start of the room has loaded.
        if (_loadingOlder.value || _messagesLoading.value) return
        val oldest = _messages.value.firstOrNull()?.seq ?: return
        if (oldest <= 1) return
        _loadingOlder.value = true
        viewModelScope.launch { loadOlderMessages(token, roomId, oldest) }
    }

    internal fun onMessageRevoked(obj: kotlinx.serialization.json.JsonObject) {
        // Messages are matched by id across the loaded list, and a room id is needed only to clear
        // the room preview.
        val room = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
        val id = obj["message_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj[""]?.toString()?.trim()?.toIntOrNull()
            ?: return
        // The revoked message keeps its place with an empty body. Quotes of it elsewhere are not
        // touched, only this message's own reply preview.
        _messages.update { list ->
            list.map { m ->
                if (m.id != id) m else m.copy(
                    body = "",
                    revoked = true,
                    replyTo = m.replyTo?.copy(revoked = true),
                )
            }
        }
        if (room != null) {
            _rooms.update { list ->
                list.map { if (it.id == room) it.copy(lastBody = "") else it }
            }
        }
        postNotice("对方撤回了一条消息")
    }

    /** 发送消息（支持 @提及、回复、地址、图片）。*/
    fun sendRichMessage(
        text: String,
        media: MediaOut? = null,
        replyTo: MessageOut? = null,
        loc: LocationHelper.Fix? = null,
    ) {
        val token = token() ?: return
        val room = _chatRoom.value ?: return
        val body = text.trim()
        // Needs text or media, and no send already running.
        if (body.isEmpty() && media == null) return
        if (_chatSending.value) return
        _chatSending.value = true
        _chatError.value = null
        val replyId = replyTo?.id
        viewModelScope.launch {
            val mentions = _mentions.value
            // 手动地址优先于自动定位
            val mName = CredStore.manualPlaceName
            val lat = when {
                !mName.isNullOrBlank() -> CredStore.manualPlaceLat
                else -> loc?.lat
            }
            val lon = when {
                !mName.isNullOrBlank() -> CredStore.manualPlaceLon
                else -> loc?.lon
            }
            val acc = if (!mName.isNullOrBlank()) null else loc?.acc
            val src = if (!mName.isNullOrBlank()) "manual" else loc?.src
            when (val r = P8SuperApi.sendMessage(token, room.id, body, mentions, lat, lon, acc, src, replyId, media)) {
                is ApiResult.Ok -> {
                    // The socket message handler can add the same message first, so it is appended
                    // only if its id is new. Mentions and the reply target clear only on success.
                    _messages.update { list -> if (list.any { it.id == r.value.id }) list else list + r.value }
                    _mentions.value = emptyList()
                    _replyTarget.value = null
                }
                is ApiResult.Unauthorized -> handleAuthLost(r.message)
                is ApiResult.Err -> {
                    _chatError.value = r.message
                }
            }
            _chatSending.value = false
        }
    }

    // ---------- 文件发送（合计 10MB 校验）----------

    /** 选单文件。图片与待发送文件合计超 10MB 时不替换 */
    fun attachMedia(uri: Uri, image: Boolean) {
        // Metadata that cannot be read leaves the defaults, with size 0. Only images are checked
        // against the limit, and a new pick replaces any earlier single attachment.
        val resolver = com.calvelia.p8super.util.AppState.appContext.contentResolver
        var size = 0L
        var name = if (image) "image" else "file"
        var mime = if (image) "image/*" else "application/octet-stream"
        try {
            resolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (ni >= 0) c.getString(ni)?.let { name = it }
                    if (si >= 0) size = c.getLong(si)
                }
            }
            resolver.getType(uri)?.let { if (it.isNotBlank()) mime = it }
        } catch (_: Throwable) { }
        // 图片与待发送文件合计不能超过 10MB
        if (image && _pendingFiles.value.sumOf { it.size } + size > MAX_PENDING_TOTAL_BYTES) {
            postNotice("图片+文件合计不能超过 10MB")
            return
        }
        _pendingAttachment.value = PendingAttachment(
            uri = uri.toString(), name = name, mime = mime, size = size, image = image,
        )
    }

    /** 取消待发送单文件 */
    fun clearPendingAttachment() {
        // 取消选图时删除压缩临时图
        _pendingAttachment.value?.let { att ->
            if (att.isImage) {
                // Errors are ignored so clearing the attachment always goes ahead.
                try {
                    com.calvelia.p8super.util.ImageCompressor.cleanupSentTemp(
                        com.calvelia.p8super.util.AppState.appContext, android.net.Uri.parse(att.uri)
                    )
                } catch (_: Throwable) {}
            }
        }
        _pendingAttachment.value = null
    }

    /**
     * 清空所有待发送附件，并删除压缩临时图。
     */
    fun clearAllPendingAttachments() {
        // Same cleanup as clearPendingAttachment, but the file queue is emptied too.
        _pendingAttachment.value?.let { att ->
            if (att.isImage) {
                try {
                    com.calvelia.p8super.util.ImageCompressor.cleanupSentTemp(
                        com.calvelia.p8super.util.AppState.appContext, android.net.Uri.parse(att.uri)
                    )
                } catch (_: Throwable) {}
            }
        }
        _pendingAttachment.value = null
        _pendingFiles.value = emptyList()
    }

  /** 多文件/多媒体加入待发送列表（≤9个且合计文件+图片≤10MB，超限提示）。 */

  fun attachFiles(uris: List<Uri>) {

    // Reads all metadata on the calling thread and publishes the new queue once at the end.
    if (uris.isEmpty()) return

    val app = AppState.appContext

    val resolver = app.contentResolver

    val existing = _pendingFiles.value.toMutableList()

    // The single attachment counts toward the same 10 MB total as the queued files.
    var total = existing.sumOf { it.size } + (_pendingAttachment.value?.size ?: 0L)

    var skippedCount = 0

    var skippedSize = 0

    for (uri in uris) {

      // Once 9 files are queued, each further file counts as skipped. A uri already in the queue
      // is skipped without being counted.
      if (existing.size >= 9) { skippedCount++; continue }

      if (existing.any { it.uri == uri.toString() }) continue

      // 取文件名 / mime / 大小（内容URI 查询；失败用兜底，不因单个文件取不到元信息而中断整批）

      var name = "file"

      var mime = "application/octet-stream"

      var size = 0L

      try {

        resolver.query(uri, null, null, null, null)?.use { c ->

          if (c.moveToFirst()) {

            val iName = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)

            val iSize = c.getColumnIndex(android.provider.OpenableColumns.SIZE)

            if (iName >= 0) name = c.getString(iName) ?: name

            if (iSize >= 0) size = c.getLong(iSize)

          }

        }

        resolver.getType(uri)?.takeIf { it.isNotBlank() }?.let { mime = it }

      } catch (_: Throwable) {}

      // An oversized file is skipped but the loop goes on, so with 8 MB already queued, a 3 MB file
      // is skipped and a later 1 MB file is still added.
      if (total + size > MAX_PENDING_TOTAL_BYTES) { skippedSize++; continue }

      total += size

      // Whether a file counts as an image depends only on its mime type.
      existing.add(PendingAttachment(uri = uri.toString(), name = name, mime = mime, size = size, image = mime.startsWith("image/")))

    }

    // A copy is published so the flow gets a new list value.
    _pendingFiles.value = existing.toList()

    // 单次附件限 9 个 + 合计≤10MB（文件与图片合计）。超限跳过并提示。

    when {

      skippedCount > 0 && skippedSize > 0 -> postNotice("最多 9 个文件，且图片+文件合计不能超过 10MB，部分文件未添加")

      skippedCount > 0 -> postNotice("最多只能添加 9 个文件，部分文件未添加")

      skippedSize > 0 -> postNotice("图片+文件合计不能超过 10MB，部分文件未添加")

    }

  }

  fun removePendingFile(uri: String) {

    // Filters by uri string; an unknown uri leaves the list as it was.
    _pendingFiles.update { list -> list.filterNot { it.uri == uri } }

  }

  /** 兼容旧名 sendMediaFromUri，转给 [attachMedia]。 */

  @Deprecated("m56: 附件改为待发送，请用 attachMedia")

  fun sendMediaFromUri(uri: Uri, image: Boolean) = attachMedia(uri, image)

  /**
   * 待发送附件的真正发送：单个 _pendingAttachment 与多文件 _pendingFiles 一并在 IO 线程处理。
   */
  fun sendPendingAttachment(caption: String) {

    // Both the single attachment and the queue are taken when the call is made, so changes made
    // during the upload do not affect this send.
    val token = token() ?: return

    val roomSnap = _chatRoom.value ?: return

    val single = _pendingAttachment.value

    val multiList: List<PendingAttachment> = _pendingFiles.value

    if (single == null && multiList.isEmpty()) return

    // 发送或上传未完成时不重复发送。

    if (_chatSending.value || _mediaUploading.value) return

    // Both flags are set at once, which blocks text sends and voice messages until the helper
    // clears them.
    _mediaUploading.value = true

    _chatSending.value = true

    _chatError.value = null

    val cap = caption.trim()

    viewModelScope.launch(Dispatchers.IO) {

      sendPendingAttachment(single, cap, multiList, roomSnap, token)

    }

  }

  // ===== 语音消息 =====

  /**
   * 发送一段已录好的语音文件为 voice 消息：先上传音频，再发消息；结束后删除该文件。
   * @param file 录音临时文件。
   * @param durationSec 录音时长（秒），写入消息的 media。
   */
  fun sendVoiceMessage(file: java.io.File, durationSec: Int) {

    // The recording is deleted on every exit path, including an early return for a closed chat or
    // a busy upload.
    val token = token() ?: return

    val roomSnap = _chatRoom.value ?: run { runCatching { file.delete() }; return }

    // 已有媒体在上传时拒绝，避免并发占住 _mediaUploading。

    if (_mediaUploading.value) {

      runCatching { file.delete() }

      postNotice("正在上传其他附件，请稍后再发语音")

      return

    }

    _mediaUploading.value = true

    viewModelScope.launch(Dispatchers.IO) {

      // An unreadable or empty file resets the upload flag itself, since it returns before the
      // shared cleanup at the end.
      val bytes = runCatching { file.readBytes() }.getOrNull()

      if (bytes == null || bytes.isEmpty()) {

        runCatching { file.delete() }

        _mediaUploading.value = false

        postNotice("录音文件读取失败，请重新录制")

        return@launch

      }

      // 上传音频，mime 为 audio/mp4，文件名用实际录音文件名。
      when (val up = P8SuperApi.uploadMedia(token, bytes, filename = file.name, mimeType = "audio/mp4")) {

        is ApiResult.Ok -> {

          // size falls back to bytes.size; mime falls back to audio/mp4
          val mediaOut = up.value.copy(
            size = if (up.value.size > 0) up.value.size else bytes.size.toLong(),
            mime = up.value.mime.ifBlank { "audio/mp4" },
          )

          // 把 kind=voice 与录音时长写进 media，再作为 voice 消息的 media 一并发出

          val voiceMedia = mediaOut.copy(kind = "voice", duration = durationSec)

          val bodies = emptyList<Int>()

          val cap = ""

          // The chat is checked again after the upload, because the user may have switched rooms
          // while it ran.
          val liveRoom = _chatRoom.value

          if (liveRoom == null || liveRoom.id != roomSnap.id) {

            // 会话已切走：不发送，解除上传标记并删除临时文件

            _mediaUploading.value = false

            runCatching { file.delete() }

            postNotice("上传完成，但会话已关闭")

            return@launch

          }

          val replyId = _replyTarget.value?.id

          // A voice message has no text and no mentions, and takes the current reply target if one
          // is set.
          when (val sr = P8SuperApi.sendMessage(token, roomSnap.id, cap, bodies, replyToId = replyId,

            media = voiceMedia, kind = "voice")) {

            is ApiResult.Ok -> {

              // 按 id 幂等去重

              val newMsg = sr.value

              _messages.update { cur -> if (cur.any { it.id == newMsg.id }) cur else cur + newMsg }

              _replyTarget.value = null

              postToast("语音已发送")

            }

            is ApiResult.Err -> postNotice("语音发送失败：${sr.message}")

            is ApiResult.Unauthorized -> handleAuthLost(sr.message)

          }

        }

        is ApiResult.Err -> postNotice("语音上传失败：${up.message}")

        is ApiResult.Unauthorized -> handleAuthLost(up.message)

      }

      // 上传/发送结束后删除临时音频文件，且释放上传占位（无论成功/失败都需恢复可发送态）
      runCatching { file.delete() }

      // Runs after every upload and send result so later attachments are not blocked.
      _mediaUploading.value = false

    }

  }

  // ===== 转发 / 撤回 =====

  /** [targetIsChannel]：目标是否为频道；图片/文件不能转发到频道。 */
  fun forwardMessageById(message: MessageOut, targetSpaceId: Int, targetIsChannel: Boolean = false) {

    // Only the media check runs here, before the request; text forwards to channels go on to the
    // server.
    val token = token() ?: return

    // 仅挡媒体（media 非空）

    if (message.media != null && targetIsChannel) { postNotice("图片/文件暂不能转发到频道，请选择好友或群"); return }

    viewModelScope.launch { forwardMessageById(token, message, targetSpaceId, targetIsChannel) }

  }

  /** 撤回自己发出且未撤回的消息。 */

  fun revokeMessage(message: MessageOut) {

    // Only the sender's own messages that are not yet revoked qualify.
    val token = token() ?: return

    if (!message.mine || message.revoked) return

    // 发送时间超 2 分钟直接拦截；时间解析失败时不拦。
    val sentMs = runCatching { Instant.parse(message.createdAt).toEpochMilli() }.getOrNull()
    // For example, a message sent 90 s ago passes and one sent 150 s ago is refused. An unparsable
    // time skips the check.
    val elapsed = sentMs?.let { System.currentTimeMillis() - it }
    if (elapsed != null && elapsed > 120000L) { postNotice("超过 2 分钟不能撤回"); return }

    viewModelScope.launch { revokeMessage(token, message) }


  }

    /**
     * associate keeps the last id per sender, so only each sender's newest ai_status row stays.
     * For example, statuses 5 and 9 from one sender keep only 9; other kinds are untouched.
     */
    internal fun dedupeStatus(list: List<MessageOut>): List<MessageOut> {
        val latest = list.filter { it.kind == "ai_status" }.associate { it.senderId to it.id }
        if (latest.isEmpty()) return list
        return list.filter { it.kind != "ai_status" || latest[it.senderId] == it.id }
    }

    /**
     * Blank text or a send already running stops here. shareMode and the location fix go to the
     * helper.
     */
    fun sendMessage(text: String, loc: LocationHelper.Fix? = null, shareMode: Boolean = false) {
        val token = token() ?: return
        val room = _chatRoom.value ?: return
        val t = text.trim()
        if (t.isEmpty() || _chatSending.value) return
        _chatSending.value = true; _chatError.value = null
        viewModelScope.launch {
            sendMessage(shareMode, loc, token, room, t)
        }
    }

    /**
     * 把 AI 角色的回复以分享形式发进当前聊天群，
     * 加 🤖 前缀并注明来源角色。
     */
    fun shareAiReplyToRoom(aiName: String, body: String) {
        // A blank body is dropped. A blank role name becomes "AI" in the prefix.
        val b = body.trim()
        if (b.isEmpty()) return
        val label = aiName.ifBlank { "AI" }
        sendMessage("🤖 分享自 $label\n\n$b", shareMode = true)
    }

    fun clearNotice() { _notice.value = null }

    /**
     * Failures to show the toast are swallowed.
     */
    fun postToast(text: String) {
        runCatching { Toast.makeText(AppState.appContext, text, Toast.LENGTH_SHORT).show() }
    }

    fun postNotice(text: String) {
        // 没有任何页面或弹层打开时用首页横幅提示，否则改用 Toast
        val idle = _chatRoom.value == null && !_showMyQr.value && !_searchOpen.value && !_mailboxOpen.value &&
            !_aiTasksOpen.value && !_memoryOpen.value && !_aiManageOpen.value && _openChannel.value == null &&
            _currentPost.value == null && !_governanceOpen.value && !_applyOpen.value && !_inviteSetupOpen.value &&
            _voice.value.state == VoiceState.IDLE
        // The banner stays until clearNotice. A toast is used whenever a chat, sheet, panel or
        // call could hide the banner.
        if (idle) _notice.value = text else postToast(text)
    }

    fun forwardMessage(body: String, senderName: String, targetRoomId: Int) {
        // Blank bodies are dropped before any request.
        val token = token() ?: return
        val b = body.trim()
        if (b.isEmpty()) return
        viewModelScope.launch {
            // Forwards go out without location or share mode.
            forwardMessage(senderName, b, token, targetRoomId)
        }
    }

    fun resetScan() { _scanState.value = ScanState.Idle }

    fun resetImageScan() { _imageScan.value = ImageScanState.Idle }

    /**
     * Decoding runs on the IO dispatcher. A result with text goes straight to scanLogin, and an
     * empty one shows an error.
     */
    fun decodeImage(ctx: Context, uri: Uri) {
        _imageScan.value = ImageScanState.Working
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { decodeImageText(ctx, uri) }
            if (raw.isNullOrBlank()) _imageScan.value = ImageScanState.Error("这张图里没有识别到二维码。请确认是登录二维码图片（未被裁剪、未过度压缩）。")
            else { _imageScan.value = ImageScanState.Decoded(raw); scanLogin(ctx, raw) }
        }
    }

    /**
     * Skips while a scan login is running or done, so a camera that reads the same code many times
     * sends one request. Done switches to the community tab.
     */
    fun scanLogin(ctx: Context, raw: String) {
        if (_scanState.value is ScanState.Working || _scanState.value is ScanState.Done) return
        val loginToken = TokenParser.extract(raw)
        if (loginToken == null) { _scanState.value = ScanState.Error("无法识别二维码内容，请确认扫描的是登录二维码"); return }
        _scanState.value = ScanState.Working
        val installId = CredStore.installId
        val devName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        viewModelScope.launch {
            scanLogin(loginToken, installId, devName)
            if (_scanState.value == ScanState.Done) _tab.value = Tab.COMMUNITY
        }
    }

    /**
     * The session is read before the socket stops, so the helper still has the token to log this
     * device out.
     */
    fun logout(ctx: Context) {
        val t = CredStore.session; realtime.stop()
        viewModelScope.launch { runLogout(t, this@AppViewModel) }
    }

    /**
     * Clears the account, lists, open screens, invites and any voice call, and ends on the
     * community tab with the user logged out. knownChannelIds and the subscription flag are not
     * reset.
     */
    internal fun resetAllState() {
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
        endVoiceLocally(); _tab.value = Tab.COMMUNITY; _loggedIn.value = false
    }

    /**
     * Callbacks are set before the poller starts so the first socket events already have handlers.
     */
    init {
        setupRealtime()
        startPoller()
    }
}
