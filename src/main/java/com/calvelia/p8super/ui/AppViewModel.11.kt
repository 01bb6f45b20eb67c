package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.data.TokenParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AppViewModel : ViewModel() {

    // ---------- 房间 ----------
    internal var roomsLoadedOnce: Boolean = false

    internal lateinit var _chatRoom: MutableStateFlow<RoomOut?>
    private lateinit var json: Json
    internal lateinit var _showMyQr: MutableStateFlow<Boolean>

    internal lateinit var _currentPost: MutableStateFlow<PostOut?>

    internal lateinit var _postComments: MutableStateFlow<List<CommentOut>>

    internal lateinit var _mentions: MutableStateFlow<List<Int>>

    // 首页首次加载房间列表时的“拉取中”状态。
    internal lateinit var _roomsLoading: MutableStateFlow<Boolean>

    // 创建邀请进行中，防重复点击。
    internal lateinit var _inviteLoading: MutableStateFlow<Boolean>
    internal lateinit var _inviteError: MutableStateFlow<String?>

    // 扫码结果提示。
    internal lateinit var _inviteHint: MutableStateFlow<String?>

    // ---------- 申请加入群 ----------
    internal lateinit var _groupApplyOpen: MutableStateFlow<Boolean>
    lateinit var groupApplyOpen: StateFlow<Boolean>
        private set

    // 群申请列表
    lateinit var groupApps: StateFlow<List<GroupApplicationOut>>
        private set

    internal lateinit var _groupApplyErr: MutableStateFlow<String?>
    lateinit var groupApplyErr: StateFlow<String?>
        private set

    lateinit var groupApplyPending: StateFlow<Int>
        private set

    lateinit var incomingInvite: StateFlow<GroupInvitationOut?>
        private set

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

    internal fun onPostCommentDeletedEvent(obj: JsonObject) {
        val messageId = obj["post_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj["message_id"]?.toString()?.trim()?.toIntOrNull()
        val commentId = obj["comment_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj[""]?.toString()?.trim()?.toIntOrNull()
            ?: return
        if (messageId == null || _currentPost.value?.messageId == messageId) {
            _postComments.update { old ->
                old.map {
                    if (it.id == commentId) it.copy(content = "", deleted = true) else it
                }
            }
        }
        if (messageId != null) updatePostCommentCount(messageId, 0, add = false, keepMinusOne = true)
    }

    // ---------- 成员 ----------
    fun loadMyAiRoles() {
        val t = token() ?: return
        viewModelScope.launch {
            loadMyAiRolesRemote(t, this@AppViewModel)
        }
    }

    fun loadMembers(roomId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            loadMembersRemote(t, roomId, this@AppViewModel)
        }
    }

    fun addAiToRoom(aiRoleId: Int, onDone: (Boolean) -> Unit = {}) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        viewModelScope.launch {
            addAiToRoomRemote(t, room, aiRoleId, this@AppViewModel, onDone)
        }
    }

    fun saveAnnouncement(text: String) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        val next = text.trim().take(1000)
        viewModelScope.launch {
            saveAnnouncementRemote(t, room, next, this@AppViewModel)
        }
    }

    fun setMemberAdmin(member: MemberOut, admin: Boolean) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        val targetAccountId = member.accountId ?: return
        if (member.isAi || member.isOwnerGroup) {
            postNotice("AI 助理和群主不能设为管理员")
            return
        }
        viewModelScope.launch {
            setMemberAdminRemote(t, room, targetAccountId, admin, this@AppViewModel)
        }
    }

    internal fun onGroupMetaEvent(obj: JsonObject, isAnnouncement: Boolean) {
        val roomId = obj["room_id"]?.toString()?.trim()?.toIntOrNull()
            ?: obj["space_id"]?.toString()?.trim()?.toIntOrNull()
        if (isAnnouncement) {
            val rawAnnouncement = obj["announcement"]?.toString()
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
            renameFriendRemote(t, accountId, alias, this@AppViewModel)
        }
    }

    fun setFriendBlocked(accountId: Int, blocked: Boolean) {
        val t = token() ?: return
        viewModelScope.launch {
            setFriendBlockedRemote(t, accountId, blocked, this@AppViewModel)
        }
    }

    fun removeFriend(accountId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            removeFriendRemote(t, accountId, this@AppViewModel)
        }
    }

    fun loadFriends() {
        val t = token() ?: return
        viewModelScope.launch {
            loadFriendsRemote(t, this@AppViewModel)
        }
    }

    fun createInvite() {
        val t = token() ?: return
        if (_inviteLoading.value) return
        _inviteLoading.value = true
        _inviteError.value = null
        viewModelScope.launch {
            createInviteRemote(t, this@AppViewModel)
        }
    }

    /** 统一扫码入口：按 URL 路径区分频道邀请与好友邀请。 */
    fun handleQr(raw: String) {
        val text = raw.trim()
        if (text.contains("/channel")) {
            val code = TokenParser.extract(text)
            if (code == null) { postToast("这不是有效的频道邀请"); return }
            redeemChannelInvite(code)
        } else {
            redeemFriendQr(text)
        }
    }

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
            redeemFriendQrRemote(t, code, this@AppViewModel)
        }
    }

    fun loadRooms() {
        val t = token() ?: return
        if (_roomsLoading.value) return // 避免重复加载
        if (!roomsLoadedOnce) _roomsLoading.value = true
        viewModelScope.launch {
            loadRoomsRemote(t, this@AppViewModel)
        }
    }

    fun openChatWithFriend(f: FriendOut) {
        val t = token() ?: return
        viewModelScope.launch {
            openChatWithFriendRemote(t, f, this@AppViewModel)
        }
    }

    fun openAssistantChat() {
        val t = token() ?: return
        viewModelScope.launch {
            openAssistantChatRemote(t, this@AppViewModel)
        }
    }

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
            loadGroupApplicationsRemote(t, this@AppViewModel)
        }
    }
}
