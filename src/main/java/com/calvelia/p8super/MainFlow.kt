/*
 * Switches between the log-in screen and the logged-in shell based on vm.loggedIn. In the shell,
 * every overlay is a later sibling of the Scaffold inside one Box, in a fixed order. The ones
 * drawn later (voice call, group apply) cover the ones drawn earlier (friend sheet, chat,
 * community and misc overlays). Each overlay is driven by a nullable or boolean flow in the view
 * model: opening or closing it means changing that flow, and every onBack calls the matching close
 * method.
 */
package com.calvelia.p8super

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.FriendsScreen
import com.calvelia.p8super.ui.Tab
import kotlinx.coroutines.launch

/**
 * Root screen: the log-in screen until logged in, then the tab bodies over the bottom bar with
 * the notice snackbar, the friend-manage panel and the page overlays on top.
 * [snackbar] is shared with MainActivity, whose back handling shows the exit hint in it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainFlow(vm: AppViewModel, snackbar: SnackbarHostState = remember { SnackbarHostState() }) {
    // The logged-out branch returns early, so none of the state remembered below exists before
    // login. After a logout and a new login, managedFriend and aliasEditing start out null.
    val loggedIn by vm.loggedIn.collectAsState()
    if (!loggedIn) {
        Box(Modifier.fillMaxSize()) {
            LoginScreen(vm)
            // The snackbar host is placed here too, so the exit hint from MainActivity also shows
            // on the login screen.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
        return
    }
    // tab is kept as a State object rather than a delegated value, because NavigationBarContent is
    // given the State itself.
    val tab = vm.tab.collectAsState()
    val notice by vm.notice.collectAsState()
    // 好友管理面板 / 备注编辑：FriendManageSheet 在两者之间交接
    val managedFriend = remember { mutableStateOf<FriendOut?>(null) }
    val aliasEditing = remember { mutableStateOf<FriendOut?>(null) }

    // A notice shows once in the snackbar and is cleared when it is dismissed.
    LaunchedEffect(notice) {
        // A null notice returns at once, so the re-run caused by clearNotice does nothing. If a
        // new notice arrives while one is showing, the key change cancels this coroutine. That
        // dismisses the current snackbar before clearNotice runs, and the new notice is shown
        // instead.
        val n = notice ?: return@LaunchedEffect
        snackbar.showSnackbar(n)
        vm.clearNotice()
    }

    // Overlays are later children of this Box, so they draw over the tabs.
    Box(Modifier.fillMaxSize()) {
    // The Scaffold's padding is applied only to the tab body. The overlays that follow lie outside
    // the Scaffold and are not inset by the bottom bar.
    Scaffold(
        bottomBar = { NavigationBarContent(vm, tab) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Each tab collects its own flows inside its branch, so only the visible tab's lists
            // are observed.
            when (tab.value) {
                Tab.COMMUNITY -> CommunityTab(vm)
                Tab.FRIENDS -> {
                    val friends by vm.friends.collectAsState()
                    val error by vm.friendsError.collectAsState()
                    FriendsScreen(
                        friends = friends, error = error,
                        onAddFriend = { vm.openMyQr() }, onOpenChat = { vm.openChatWithFriend(it) },
                        onRemove = { vm.removeFriend(it.accountId) }, onManage = { managedFriend.value = it },
                    )
                }
                Tab.ROOMS -> {
                    val rooms by vm.rooms.collectAsState()
                    val roomsLoading by vm.roomsLoading.collectAsState()
                    val roomsError by vm.roomsError.collectAsState()
                    com.calvelia.p8super.ui.RoomsScreen(
                        rooms = rooms, loading = roomsLoading, error = roomsError,
                        onOpen = { vm.openRoom(it) }, onLeave = { vm.leaveRoom(it.id) },
                        onDelete = { vm.deleteRoom(it.id) }, onApplyGroup = { vm.openGroupApply() },
                    )
                }
                Tab.ME -> MeTab(vm)
            }
        }
    }

    // The sheet is shown while managedFriend is non-null. Both dismissing it and any row in
    // FriendManageSheet set it back to null.
    managedFriend.value?.let { f ->
        ModalBottomSheet(onDismissRequest = { managedFriend.value = null }) {
            Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                FriendManageSheet(f, vm, aliasEditing, managedFriend)
            }
        }
    }
    // 备注编辑框（读 aliasEditing）
    FriendAliasEditor(vm, aliasEditing)

    // 覆盖层：聊天
    val chatRoom by vm.chatRoom.collectAsState()
    // The chat page exists while chatRoom is non-null. Both the Page back handler and ChatScreen's
    // onBack call closeChat.
    chatRoom?.let { room -> Page(onBack = { vm.closeChat() }) {
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // This scope belongs to the chat page, so a saveImages launched from it is cancelled if
        // the page leaves composition.
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        // replyTarget is collected here so that onSend uses the target from the latest
        // composition, meaning the one set when the message is sent.
        val replyTarget by vm.replyTarget.collectAsState()
        // Voice calls are offered only in "dm" rooms whose peer kind is not "ai"; otherwise the
        // callback is null. Leaving a "group" calls leaveRoom, while any other room type is
        // deleted. Forwarding tells the view model whether the target room is a channel.
        com.calvelia.p8super.ui.ChatScreen(
            room = room,
            chatError = vm.chatError.collectAsState().value,
            messages = vm.messages.collectAsState().value,
            loading = vm.messagesLoading.collectAsState().value,
            loadingOlder = vm.loadingOlder.collectAsState().value,
            sending = vm.chatSending.collectAsState().value,
            mediaUploading = vm.mediaUploading.collectAsState().value,
            replyTarget = replyTarget,
            pendingAttachment = vm.pendingAttachment.collectAsState().value,
            pendingFiles = vm.pendingFiles.collectAsState().value,
            members = vm.members.collectAsState().value,
            mentions = vm.mentions.collectAsState().value,
            myAiRoles = vm.myAiRoles.collectAsState().value,
            friends = vm.friends.collectAsState().value,
            rooms = vm.rooms.collectAsState().value,
            locationLabel = vm.locationLabel.collectAsState().value,
            scrollToMessageId = vm.pendingScrollMessageId.collectAsState().value,
            summary = vm.roomSummary.collectAsState().value,
            summaryLoading = vm.roomSummaryLoading.collectAsState().value,
            summaryError = vm.roomSummaryError.collectAsState().value,
            onRequestSummary = { vm.summarizeRoom() },
            onDismissSummary = { vm.clearRoomSummary() },
            aiAnswer = vm.roomAsk.collectAsState().value,
            aiAskLoading = vm.roomAsking.collectAsState().value,
            aiAskError = vm.roomAskError.collectAsState().value,
            onAskAi = { vm.askRoomAi(it) },
            onDismissAiAnswer = { vm.clearRoomAsk() },
            onBack = { vm.closeChat() },
            onLoadOlder = { vm.loadOlderMessages(room.id) },
            onScrollConsumed = { vm.consumeScrollTarget() },
            onSend = { text, loc -> vm.sendRichMessage(text, replyTo = replyTarget, loc = loc) },
            onSendAttachment = { vm.sendPendingAttachment(it) },
            onRefreshLocation = { vm.refreshLocationLabel(it) },
            onSetManualPlace = { name, lat, lon -> vm.setManualPlace(name, lat, lon) },
            onClearManualPlace = { vm.clearManualPlace() },
            onToggleMention = { vm.toggleMention(it) },
            onSetReplyTarget = { vm.setReplyTarget(it) },
            onClearReplyTarget = { vm.clearReplyTarget() },
            onAttachMedia = { uri, image -> vm.attachMedia(uri, image) },
            onAttachFiles = { vm.attachFiles(it) },
            onClearAttachment = { vm.clearPendingAttachment() },
            onRemoveFile = { vm.removePendingFile(it) },
            onSendVoice = { f, sec -> vm.sendVoiceMessage(f, sec) },
            onRevoke = { vm.revokeMessage(it) },
            onForward = { m, r -> vm.forwardMessageById(m, r.id, r.type == "channel") },
            onSaveImages = { urls -> scope.launch { saveImages(urls, ctx, vm) } },
            onSaveAnnouncement = { vm.saveAnnouncement(it) },
            onShareAi = { name, body -> vm.shareAiReplyToRoom(name, body) },
            onLoadMembers = { vm.loadMembers(room.id); vm.loadFriends() },
            onSetMemberAdmin = { m, admin -> vm.setMemberAdmin(m, admin) },
            onInviteFriends = { vm.inviteToCurrentRoom(it) },
            onAddAi = { vm.addAiToRoom(it) },
            onClaimOwner = { vm.claimGroupOwner() },
            onTransferOwner = { vm.transferGroupOwner(it) },
            onRelinquishOwner = { vm.relinquishGroupOwner() },
            onLeaveRoom = { id -> if (room.type == "group") vm.leaveRoom(id) else vm.deleteRoom(id) },
            onStartVoiceCall = if (room.type == "dm" && room.peer?.kind != "ai") ({ vm.startVoiceCall(room.id) }) else null,
        )
    } }
    // 频道、帖子、申请、邀请、收藏
    CommunityOverlays(vm)
    // 群邀请弹窗
    vm.incomingInvite.collectAsState().value?.let { inv ->
        com.calvelia.p8super.ui.GroupInviteDialog(
            invite = inv, onAccept = { vm.acceptGroupInvite() }, onReject = { vm.rejectGroupInvite() },
            onTimeout = { vm.dismissGroupInvite() },
        )
    }
    // 二维码、搜索、信箱、通知、AI 角色/任务/记忆、治理、更新
    MiscOverlays(vm)
    // 语音通话
    val voice by vm.voiceState.collectAsState()
    // The call screen stays composed for every voice state except IDLE, covering incoming,
    // outgoing and active calls alike.
    if (voice.state != com.calvelia.p8super.ui.VoiceState.IDLE) {
        // 通话需要麦克风：来电/去电界面出现时申请一次
        val ctx = androidx.compose.ui.platform.LocalContext.current
        val micLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        ) {}
        // Keyed on Unit, the check runs once each time the call UI enters composition, not on
        // every voice-state update. The empty result callback means a denial is not acted on here.
        LaunchedEffect(Unit) {
            if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                micLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            }
        }
        com.calvelia.p8super.ui.VoiceCallScreen(
            voice = voice,
            onAccept = { vm.acceptVoiceCall() },
            onReject = { vm.rejectVoiceCall() },
            onHangup = { vm.hangupVoiceCall() },
            onToggleMute = { vm.toggleVoiceMute() },
            onToggleSpeaker = { vm.toggleVoiceSpeaker() },
            onDismissError = { vm.dismissVoiceError() },
        )
    }
    // 建群申请
    if (vm.groupApplyOpen.collectAsState().value) {
        // Results of an application reach the dialog through done, which is passed straight
        // through to the view model.
        com.calvelia.p8super.ui.GroupApplyDialog(
            apps = vm.groupApps.collectAsState().value,
            error = vm.groupApplyErr.collectAsState().value,
            onApply = { t, p, done -> vm.applyGroup(t, p, done) },
            onRefresh = { vm.loadGroupApplications() },
            onDismiss = { vm.closeGroupApply() },
        )
    }
    }
}
