package com.calvelia.p8super.ui

import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.MediaOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.LocationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private val _tab = MutableStateFlow(Tab.MESSAGES)
    @Volatile
    private var lastChatSyncAt: Long = 0

    internal val _chatRoom = MutableStateFlow<RoomOut?>(null)
    internal val _roomSummary = MutableStateFlow<AiSummaryOut?>(null)
    internal val _roomSummaryLoading = MutableStateFlow(false)
    internal val _roomSummaryError = MutableStateFlow<String?>(null)
    internal val _roomAsk = MutableStateFlow<AiAskOut?>(null)
    internal val _roomAsking = MutableStateFlow(false)
    internal val _roomAskError = MutableStateFlow<String?>(null)
    internal val _members = MutableStateFlow<List<MemberOut>>(emptyList())
    internal val _mentions = MutableStateFlow<List<Int>>(emptyList())
    internal val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())
    internal val _messages = MutableStateFlow<List<MessageOut>>(emptyList())
    internal val _chatSending = MutableStateFlow(false)
    internal val _chatError = MutableStateFlow<String?>(null)
    internal val _messagesLoading = MutableStateFlow(false)
    internal val _loadingOlder = MutableStateFlow(false)
    private val _pendingScrollMessageId = MutableStateFlow<Int?>(null)
    internal val _replyTarget = MutableStateFlow<MessageOut?>(null)
    internal val _pendingAttachment = MutableStateFlow<PendingAttachment?>(null)
    // 待发送文件列表（多文件队列），与单文件 _pendingAttachment 分开。
    internal val _pendingFiles = MutableStateFlow<List<PendingAttachment>>(emptyList())

    /** 进入群聊。*/
    private fun enterChat(
        room: RoomOut,
        scrollToMessageId: Int? = null,
        aroundSeq: Int = 0,
    ) {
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
        val initialAfter = if (aroundSeq > 0) maxOf(0, aroundSeq - 30) else null
        loadMessages(room.id, initialAfter = initialAfter)
    }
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
        lastChatSyncAt = System.currentTimeMillis()
        viewModelScope.launch { fetchRecentMessages(token, roomId) }
    }
    fun loadMessages(roomId: Int, initialAfter: Int? = null) {
        val token = token() ?: run {
            _messagesLoading.value = false
            return
        }
        val cursor = initialAfter ?: _messages.value.lastOrNull()?.seq ?: 0
        _messagesLoading.value = true
        viewModelScope.launch { fetchMessages(cursor, token, roomId) }
    }
    fun loadOlderMessages(roomId: Int) {
        val token = token() ?: return
        if (_loadingOlder.value || _messagesLoading.value) return
        val oldest = _messages.value.firstOrNull()?.seq ?: return
        if (oldest <= 1) return
        _loadingOlder.value = true
        viewModelScope.launch { fetchOlderMessages(oldest, token, roomId) }
    }
    internal fun onMessageRevoked(obj: kotlinx.serialization.json.JsonObject) {
        val room = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
        val id = obj["message_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj[""]?.toString()?.trim()?.toIntOrNull()
            ?: return
        _messages.update { list ->
            list.map { m ->
                if (m.id != id) m else m.copy(
                    text = "",
                    revoked = true,
                    replyTo = m.replyTo?.copy(revoked = true),
                )
            }
        }
        if (room != null) {
            _rooms.update { list ->
                list.map { if (it.id == room) it.copy(lastMessage = "") else it }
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
        if (body.isEmpty() && media == null) return
        if (_chatSending.value) return
        _chatSending.value = true
        _chatError.value = null
        val replyId = replyTo?.id
        viewModelScope.launch {
            val mentions = _mentions.value
            // 手动地址优先于自动定位
            val mName = CredStore.getManualPlaceName()
            val lat = when {
                !mName.isNullOrBlank() -> CredStore.getManualPlaceLat()
                else -> loc?.lat
            }
            val lon = when {
                !mName.isNullOrBlank() -> CredStore.getManualPlaceLon()
                else -> loc?.lon
            }
            val acc = if (!mName.isNullOrBlank()) null else loc?.acc
            val src = if (!mName.isNullOrBlank()) "manual" else loc?.src
            when (val r = P8SuperApi.sendMessage(token, room.id, body, mentions, lat, lon, acc, src, replyId, media)) {
                is ApiResult.Ok -> {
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
        if (image && _pendingFiles.value.sumOf { it.size } + size > 10 * 1024 * 1024) {
            postNotice("图片+文件合计不能超过 10MB")
            return
        }
        _pendingAttachment.value = PendingAttachment(
            uri = uri.toString(), name = name, mime = mime, size = size, isImage = image,
        )
    }

    /** 取消待发送单文件 */
    fun clearPendingAttachment() {
        // 取消选图时删除压缩临时图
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
    }

    /**
     * 清空所有待发送附件，并删除压缩临时图。
     */
    fun clearAllPendingAttachments() {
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

}
