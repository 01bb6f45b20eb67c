package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.AppState
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// ---------- ViewModel ----------
class AppViewModel : ViewModel() {
    internal val _rooms = MutableStateFlow<List<RoomOut>>(emptyList())

    internal val _chatRoom = MutableStateFlow<RoomOut?>(null)

    internal val _messages = MutableStateFlow<List<MessageOut>>(emptyList())

    internal val _openChannel = MutableStateFlow<ChannelOut?>(null)

    internal val _groupApplyErr = MutableStateFlow<String?>(null)

    private val _incomingInvite = MutableStateFlow<GroupInvitationOut?>(null)

    private val inviteQueue = mutableListOf<GroupInvitationOut>()

    private val seenInviteIds = mutableSetOf<Int>()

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
        viewModelScope.launch { applyGroupTask(s, t, p, this@AppViewModel, onDone) }
    }

    // A JSON string's toString() keeps its quotes; strip them to get the plain value.
    private fun groupAppField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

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

    internal fun refreshAfterOwnerChange(roomId: Int) {
        loadMembers(roomId)
        loadRooms()
        loadChannels()
    }

    private fun groupOwnerField(obj: JsonObject, key: String): String? =
        obj[key]?.toString()?.trim('"')?.takeIf { it.isNotBlank() }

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

    fun claimGroupOwner(onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch { claimGroupOwnerTask(s, room, this@AppViewModel, onDone) }
    }

    fun transferGroupOwner(accountId: Int, onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch { transferGroupOwnerTask(s, room, accountId, this@AppViewModel, onDone) }
    }

    fun relinquishGroupOwner(onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch { relinquishGroupOwnerTask(s, room, this@AppViewModel, onDone) }
    }

    internal fun isInviteExpired(inv: GroupInvitationOut): Boolean =
        runCatching {
            Instant.parse(inv.expiresAt).isBefore(Instant.now())
        }.getOrDefault(false)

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
        viewModelScope.launch { loadGroupInvitationsTask(s, this@AppViewModel) }
    }

    internal fun clearIncomingInvite(id: Int) {
        if (_incomingInvite.value?.id == id) {
            nextIncomingInvite()
        }
    }

    fun acceptGroupInvite() {
        val inv = _incomingInvite.value ?: return
        val s = token() ?: return
        viewModelScope.launch { acceptGroupInviteTask(s, inv, this@AppViewModel) }
    }

    fun rejectGroupInvite() {
        val inv = _incomingInvite.value ?: return
        val s = token() ?: return
        viewModelScope.launch { rejectGroupInviteTask(s, inv, this@AppViewModel) }
    }

    fun dismissGroupInvite() {
        nextIncomingInvite()
    }

    fun deleteRoom(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch { deleteRoomTask(s, roomId, this@AppViewModel) }
    }

    fun leaveRoom(roomId: Int) {
        val s = token() ?: return
        viewModelScope.launch { leaveRoomTask(s, roomId, this@AppViewModel) }
    }

    internal fun removeRoomLocally(roomId: Int) {
        _rooms.update { list -> list.filter { it.id != roomId } }
        if (_chatRoom.value?.id == roomId) {
            _chatRoom.value = null
            AppState.currentRoomId = null
            _messages.value = emptyList()
        }
    }

    fun inviteToCurrentRoom(accountIds: List<Int>, onDone: (Boolean) -> Unit = {}) {
        val s = token() ?: return
        val room = _chatRoom.value ?: return
        if (accountIds.isEmpty()) return
        viewModelScope.launch { inviteToCurrentRoomTask(s, room, accountIds, this@AppViewModel, onDone) }
    }

    fun openRoom(room: RoomOut) {
        enterChat(room, scrollToMessageId = null, aroundSeq = 0)
    }

    fun openRoom(roomId: Int) {
        val room = _rooms.value.firstOrNull { it.id == roomId }
        if (room != null) {
            openRoom(room)
            return
        }
        viewModelScope.launch {
            loadRooms()
            _rooms.value.firstOrNull { it.id == roomId }?.let { openRoom(it) }
        }
    }

}
