package com.calvelia.p8super.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AppealItem
import com.calvelia.p8super.data.LedgerItem
import com.calvelia.p8super.data.MemoryItemOut
import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.data.VoiceCrypto
import com.calvelia.p8super.data.VoiceInviteCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel : ViewModel() {

    // ---------- 通知 ----------

    fun openNotification(notif: NotificationOut) {
        markNotificationRead(notif)
        _notificationsOpen.value = false
        // A missing roomId is treated as 0, which falls into the no-target notice.
        val roomId = notif.roomId ?: 0
        val msgId = notif.jumpMessageId
        if (roomId <= 0) {
            postNotice("这条通知没有可跳转的内容")
            return
        }
        // Article-like notifications are checked before the plain message jump, because both cases
        // have a message id above zero.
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
            // The channel is not in the cached list, so channels are reloaded once and looked up
            // again. If it is still missing, only a notice is posted.
            viewModelScope.launch {
                loadChannels()
                _channels.value.firstOrNull { it.roomId == roomId }
                    ?.let { _openChannel.value = it }
                    ?: postNotice("频道不存在或你暂无权限")
            }
            return
        }
        openRoom(roomId)
    }

    fun openRoomAtMessage(roomId: Int, messageId: Int) {
        // The tab switches before the lookup, so it stays on ROOMS even when the room is not
        // found.
        setTab(Tab.ROOMS)
        viewModelScope.launch {
            var room = _rooms.value.firstOrNull { it.id == roomId }
            // On a cache miss the rooms are reloaded exactly once before giving up.
            if (room == null) {
                loadRooms()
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

    private val _aiRoleErr = MutableStateFlow<String?>(null)
    val aiRoleErr: StateFlow<String?> = _aiRoleErr

    private val _aiManageOpen = MutableStateFlow(false)
    val aiManageOpen: StateFlow<Boolean> = _aiManageOpen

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

    fun createAiRole(namePrefix: String, bio: String?, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        // The name is trimmed first, so a name of only spaces is rejected as empty.
        val name = namePrefix.trim()
        if (name.isEmpty()) {
            postNotice("名字不能为空")
            onDone(false)
            return
        }
        viewModelScope.launch {
            createAiRoleRequest(name, bio, t, this@AppViewModel, onDone)
        }
    }

    fun updateAiRole(roleId: Int, namePrefix: String?, bio: String?, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        viewModelScope.launch {
            updateAiRoleRequest(namePrefix, bio, t, roleId, this@AppViewModel, onDone)
        }
    }

    fun deleteAiRole(roleId: Int, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        viewModelScope.launch {
            deleteAiRoleRequest(t, roleId, this@AppViewModel, onDone)
        }
    }

    // ---------- 治理 / 申诉 ----------

    private val _governanceOpen = MutableStateFlow(false)
    val governanceOpen: StateFlow<Boolean> = _governanceOpen
    private val _ledger = MutableStateFlow<List<LedgerItem>>(emptyList())
    val ledger: StateFlow<List<LedgerItem>> = _ledger
    private val _appeals = MutableStateFlow<List<AppealItem>>(emptyList())
    val appeals: StateFlow<List<AppealItem>> = _appeals
    private val _governanceLoading = MutableStateFlow(false)
    val governanceLoading: StateFlow<Boolean> = _governanceLoading
    private val _governanceError = MutableStateFlow<String?>(null)
    val governanceError: StateFlow<String?> = _governanceError

    fun openGovernance() {
        _governanceOpen.value = true
        _governanceError.value = null
        loadGovernance()
    }

    fun closeGovernance() {
        _governanceOpen.value = false
    }

    fun loadGovernance() {
        val t = token() ?: return
        _governanceLoading.value = true
        viewModelScope.launch {
            loadGovernanceRequest(t, this@AppViewModel)
        }
    }

    fun submitAppeal(ledgerId: Int, statement: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        val t = token() ?: return
        viewModelScope.launch {
            submitAppealRequest(t, ledgerId, statement, this@AppViewModel, onDone)
        }
    }

    // ---------- 角色记忆 ----------

    private val _memoryOpen = MutableStateFlow(false)
    val memoryOpen: StateFlow<Boolean> = _memoryOpen
    private val _memoryRoleId = MutableStateFlow(0)
    val memoryRoleId: StateFlow<Int> = _memoryRoleId
    private val _memoryRoleName = MutableStateFlow("")
    val memoryRoleName: StateFlow<String> = _memoryRoleName
    private val _memoryItems = MutableStateFlow<List<MemoryItemOut>>(emptyList())
    val memoryItems: StateFlow<List<MemoryItemOut>> = _memoryItems
    private val _memoryLoading = MutableStateFlow(false)
    val memoryLoading: StateFlow<Boolean> = _memoryLoading
    private val _memoryError = MutableStateFlow<String?>(null)
    val memoryError: StateFlow<String?> = _memoryError

    fun openMemory(roleId: Int, roleName: String) {
        _memoryRoleId.value = roleId
        _memoryRoleName.value = roleName
        _memoryOpen.value = true
        // Items from the previously opened role are cleared, so they never show under the new role
        // while loading.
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
        // A role id of 0 or less means no role is selected, so nothing is requested.
        if (roleId <= 0) return
        _memoryLoading.value = true
        _memoryError.value = null
        viewModelScope.launch {
            loadMemoryRequest(t, roleId, this@AppViewModel)
        }
    }

    fun confirmMemoryItem(m: MemoryItemOut) {
        val t = token() ?: return
        // The role comes from the open memory panel, not from the item itself.
        val roleId = _memoryRoleId.value
        viewModelScope.launch {
            confirmMemoryItemRequest(t, roleId, m, this@AppViewModel)
        }
    }

    fun deleteMemoryItem(m: MemoryItemOut) {
        val t = token() ?: return
        val roleId = _memoryRoleId.value
        viewModelScope.launch {
            deleteMemoryItemRequest(t, roleId, m, this@AppViewModel)
        }
    }

    // ---------- 语音通话 ----------

    private val _voice = MutableStateFlow(VoiceUiState())
    val voiceState: StateFlow<VoiceUiState> = _voice
    private var voiceKeys: VoiceCrypto.LocalKey? = null
    private var voicePendingPeerPub: String? = null
    private var voiceIsCaller: Boolean = false
    @Volatile
    private var voiceBusy: Boolean = false

    fun startVoiceCall(roomId: Int) {
        // voiceBusy is set before the request coroutine launches, so a second tap in the meantime
        // returns here instead of starting a second call.
        if (voiceBusy) return
        val t = token() ?: return
        if (_voice.value.state != VoiceState.IDLE) {
            postNotice("正在通话中，请先结束当前通话")
            return
        }
        // If key generation throws, the call is never started. voiceBusy and voiceKeys stay
        // untouched and only an error is shown.
        val keys = runCatching { VoiceCrypto.generateKey() }.getOrNull()
        if (keys == null) {
            voiceError("设备不支持加密语音（ECDH 不可用）")
            return
        }
        voiceBusy = true
        voiceKeys = keys
        voiceIsCaller = true
        viewModelScope.launch {
            startVoiceCallRequest(t, roomId, keys, this@AppViewModel)
        }
    }

    private fun onVoiceInvite(obj: JsonObject) {
        val raw = obj["call"] ?: return
        val call = runCatching {
            json.decodeFromJsonElement(VoiceInviteCall.serializer(), raw)
        }.getOrElse { e ->
            Log.w("P8Voice", "voice_invite 解码失败：${e.message}")
            return
        }
        val t = token() ?: return
        val callerName = call.from?.name ?: "对方"
        Log.i(
            "P8Voice",
            "收到 voice_invite callId=${call.callId} from=$callerName state=${_voice.value.state}"
        )
        // An invite that arrives while any call is not IDLE is rejected through a request. The
        // current call state is left as it is.
        if (_voice.value.state != VoiceState.IDLE) {
            viewModelScope.launch {
                onVoiceInviteRequest(t, call)
            }
            postNotice("通话中，已拒绝「$callerName」的来电")
            return
        }
        // Without a local key pair the invite cannot be answered, so it is rejected instead of
        // shown.
        val keys = runCatching { VoiceCrypto.generateKey() }.getOrNull()
        if (keys == null) {
            postNotice("设备不支持加密语音，已拒绝来电")
            viewModelScope.launch {
                onVoiceInviteKeysRequest(t, call)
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
        // The caller's public key is kept outside the UI state until the call is accepted.
        voicePendingPeerPub = call.pub
    }

    fun acceptVoiceCall() {
        if (voiceBusy) return
        val t = token() ?: return
        val callId = _voice.value.callId
        val keys = voiceKeys ?: return
        // An accept is only acted on for a known call that is still INCOMING. A repeated or late
        // accept does nothing.
        if (callId.isBlank() || _voice.value.state != VoiceState.INCOMING) return
        voiceBusy = true
        // The state moves to CONNECTING and the incoming timeout is cancelled before the request
        // starts, so the timeout cannot fire while the accept is in flight.
        _voice.update { it.copy(state = VoiceState.CONNECTING, keysReady = true) }
        cancelVoiceTimeout()
        viewModelScope.launch {
            acceptVoiceCallRequest(t, callId, keys, this@AppViewModel)
        }
    }

}
