package com.calvelia.p8super.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.audio.VoiceAudioEngine
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.VoiceAcceptCall
import com.calvelia.p8super.data.VoiceCipher
import com.calvelia.p8super.data.VoiceCrypto
import com.calvelia.p8super.data.VoiceEndEvent
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.MessageNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class AppViewModel : ViewModel() {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val realtime = RealtimeClient()

    private val _tab = MutableStateFlow<Tab>(Tab.ROOMS)
    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    private val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())
    private val _messages = MutableStateFlow<List<MessageOut>>(emptyList())
    private val _voice = MutableStateFlow(VoiceUiState())

    val scanState: StateFlow<ScanState>
    val imageScan: StateFlow<ImageScanState>

    // ─── WebSocket 断开重连 ───
    @Volatile private var wsConnected: Boolean = false

    // ─── 语音通话 ───
    private var voiceKeys: VoiceCrypto.LocalKey? = null
    private var voiceCipher: VoiceCipher? = null
    private var voiceEngine: VoiceAudioEngine? = null
    @Volatile private var voiceBusy: Boolean = false
    /** 待处理的对端公钥 */
    private var voicePendingPeerPub: String = ""
    /** 待处理的接听请求 */
    private var pendingVoiceAccept: VoiceAcceptCall? = null

    /** 收发音频帧计数（日志诊断） */
    private var voiceTxFrames = 0
    private var voiceRxFrames = 0
    /** 是否本端为主叫 */
    private var voiceIsCaller = false
    private var voiceDurationJob: Job? = null

    private fun stopVoiceAudio() {
        runCatching { voiceEngine?.stop() }
        voiceEngine = null
        runCatching { voiceCipher?.destroy() }
        voiceCipher = null
    }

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
        Log.i("P8Voice", "")
        _voice.value = VoiceUiState()
    }

    internal fun voiceError(message: String) {
        voiceBusy = false
        Log.e("P8Voice", "voiceError: $message", Throwable("voiceError stack"))
        bestEffortHangup()
        stopVoiceAudio()
        voiceKeys = null
        pendingVoiceAccept = null
        _voice.update { it.copy(state = VoiceState.ERROR, errorMessage = message, reconnecting = false) }
        postNotice(message)
    }

    /** 尽力通知对端挂断 */
    private fun bestEffortHangup(callId: String = _voice.value.callId) {
        if (callId.isBlank()) {
            Log.i("P8Voice", "bestEffortHangup 跳过：无 callId")
            return
        }
        val tok = token() ?: run {
            Log.w("P8Voice", "bestEffortHangup 跳过：无 token callId=$callId")
            return
        }
        Log.i("P8Voice", "bestEffortHangup callId=$callId")
        viewModelScope.launch { sendHangup(tok, callId) }
    }

    internal fun onVoiceEnd(obj: JsonObject) {
        val evt = runCatching { json.decodeFromJsonElement<VoiceEndEvent>(obj) }.getOrNull() ?: return
        Log.i("P8Voice", "收到 voice_end callId=${evt.callId} reason=${evt.reason} cur=${_voice.value.callId}")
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

    private fun setupRealtime() {
        realtime.setOnAuthLost { msg -> handleAuthLost(msg) }

        realtime.setOnBinary { frame ->
            voiceRxFrames++
            if (voiceRxFrames == 1) {
                Log.i("P8Voice", "${frame.size}")
            }
            // 每 100 帧打一次日志
            if (voiceRxFrames % 100 == 0) Log.i("P8Voice", "已收到音频帧=$voiceRxFrames")
            runCatching { voiceEngine?.onRemoteBinary(frame) }
        }

        realtime.setOnConnected { up ->
            wsConnected = up
            if (up) {
                _chatRoom.value?.let {
                    syncRecentMessages(it.id)
                    loadMessages(it.id)
                }
                if (_tab.value == Tab.ROOMS) loadRooms()
                loadGroupInvitations()
            } else if (_voice.value.state != VoiceState.IDLE) {
                viewModelScope.launch { reconnectVoice() }
            }
        }

        realtime.setOnEvent { obj ->
            val type = obj["type"]?.toString()?.trim('"')
            when (type) {
                "message" -> onRealtimeMessage(obj)
                "post_comment" -> {
                    viewModelScope.launch { handlePostComment(obj) }
                }
                "post_comment_deleted" -> {
                    viewModelScope.launch { handlePostCommentDeleted(obj) }
                }
                "channel_application" -> {
                    viewModelScope.launch { handleChannelApplication(obj) }
                }
                "voice_invite" -> {
                    viewModelScope.launch { handleVoiceInvite(obj) }
                }
                "voice_accept" -> {
                    viewModelScope.launch { handleVoiceAccept(obj) }
                }
                "voice_end" -> {
                    viewModelScope.launch { onVoiceEnd(obj) }
                }
                "room_deleted" -> {
                    obj["room_id"]?.toString()?.trim('"')?.toIntOrNull()?.let { removeRoomLocally(it) }
                }
                "group_invite" -> {
                    obj["invitation"]?.let { el ->
                        runCatching { json.decodeFromJsonElement<GroupInvitationOut>(el) }.getOrNull()?.let {
                            viewModelScope.launch { showGroupInvitation(it) }
                        }
                    }
                }
                "group_application" -> {
                    viewModelScope.launch { handleGroupApplication(obj) }
                }
                "group_channel_application" -> {
                    viewModelScope.launch { handleGroupChannelApplication(obj) }
                }
                "group_roles_changed" -> {
                    viewModelScope.launch { handleGroupRolesChanged(obj) }
                }
                "group_owner_changed" -> {
                    viewModelScope.launch { handleGroupOwnerChanged(obj) }
                }
                "channel_recycled" -> {
                    viewModelScope.launch { handleChannelRecycled(obj) }
                }
                "group_announcement" -> {
                    viewModelScope.launch { handleGroupAnnouncement(obj) }
                }
                "message_revoked" -> {
                    viewModelScope.launch { handleMessageRevoked(obj) }
                }
            }
        }
    }

    private fun onRealtimeMessage(obj: JsonObject) {
        val roomId = obj["room_id"]?.toString()?.trim('"')?.toIntOrNull() ?: return
        val msgJson = obj["message"] ?: return
        val msg = runCatching { json.decodeFromJsonElement<MessageOut>(msgJson) }.getOrNull() ?: return

        val inSquare = roomId in channelRoomIdsForNotify()
        if (!msg.mine && !inSquare && AppState.shouldNotify(roomId)) {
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
            if (maxSeq > 0 && msg.seq > maxSeq + 1) {
                syncRecentMessages(roomId)
            }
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
            if (lastLocal > 0 && !msg.mine) {
                CredStore.session?.token?.let { tk ->
                    viewModelScope.launch { fetchMessagesAfter(tk, roomId, lastLocal) }
                }
            }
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

}
