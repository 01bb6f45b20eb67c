/*
 * Builds the whole chat screen from parameters: header, group announcement, AI summary and ask
 * panels, message list, pending attachments, @AI chips, location line and input bar, then the
 * dialogs. UI-only state lives in remembered MutableStates, some keyed by roomId so they start
 * over for each room, and is passed to row, sheet and dialog helpers that read and write it. Every
 * user action leaves through an on* callback. Voice playback shares voicePlayingId, voicePlayer
 * and voiceProgressSec, which toggleVoiceMessage, its completion listener and the room dispose
 * effect all reset.
 */
package com.calvelia.p8super.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.DraftStore
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.i18n.LText
import com.calvelia.p8super.util.LocationHelper
import java.io.File
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * 聊天页：消息列表（顶部加载更早）、群公告、AI 总结 / 提问、回复、@AI、位置、附件、语音，
 * 长按消息操作，群成员。草稿按房间保存，出错后把发送失败的文字放回输入框。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    room: RoomOut? = null,
    chatError: String? = null,
    messages: List<MessageOut> = emptyList(),
    loading: Boolean = false,
    loadingOlder: Boolean = false,
    sending: Boolean = false,
    mediaUploading: Boolean = false,
    replyTarget: MessageOut? = null,
    pendingAttachment: PendingAttachment? = null,
    pendingFiles: List<PendingAttachment> = emptyList(),
    members: List<MemberOut> = emptyList(),
    mentions: List<Int> = emptyList(),
    myAiRoles: List<AiRoleOut> = emptyList(),
    friends: List<FriendOut> = emptyList(),
    rooms: List<RoomOut> = emptyList(),
    locationLabel: String = "",
    scrollToMessageId: Int? = null,
    summary: AiSummaryOut? = null,
    summaryLoading: Boolean = false,
    summaryError: String? = null,
    onRequestSummary: () -> Unit = {},
    onDismissSummary: () -> Unit = {},
    aiAnswer: AiAskOut? = null,
    aiAskLoading: Boolean = false,
    aiAskError: String? = null,
    onAskAi: (String) -> Unit = {},
    onDismissAiAnswer: () -> Unit = {},
    onBack: () -> Unit = {},
    onLoadOlder: () -> Unit = {},
    onScrollConsumed: () -> Unit = {},
    onSend: (String, LocationHelper.Fix?) -> Unit = { _, _ -> },
    onSendAttachment: (String) -> Unit = {},
    onRefreshLocation: (LocationHelper.Fix?) -> Unit = {},
    onSetManualPlace: (String, Double, Double) -> Unit = { _, _, _ -> },
    onClearManualPlace: () -> Unit = {},
    onToggleMention: (Int) -> Unit = {},
    onSetReplyTarget: (MessageOut) -> Unit = {},
    onClearReplyTarget: () -> Unit = {},
    onAttachMedia: (Uri, Boolean) -> Unit = { _, _ -> },
    onAttachFiles: (List<Uri>) -> Unit = {},
    onClearAttachment: () -> Unit = {},
    onRemoveFile: (String) -> Unit = {},
    onSendVoice: (File, Int) -> Unit = { _, _ -> },
    onRevoke: (MessageOut) -> Unit = {},
    onForward: (MessageOut, RoomOut) -> Unit = { _, _ -> },
    onSaveImages: (List<String>) -> Unit = {},
    onSaveAnnouncement: (String) -> Unit = {},
    onShareAi: (String, String) -> Unit = { _, _ -> },
    onLoadMembers: () -> Unit = {},
    onSetMemberAdmin: (MemberOut, Boolean) -> Unit = { _, _ -> },
    onInviteFriends: (List<Int>) -> Unit = {},
    onAddAi: (Int) -> Unit = {},
    onClaimOwner: () -> Unit = {},
    onTransferOwner: (Int) -> Unit = {},
    onRelinquishOwner: () -> Unit = {},
    onLeaveRoom: (Int) -> Unit = {},
    onStartVoiceCall: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // With no room the id falls back to 0, so room-keyed state and the draft lookup still get a
    // key.
    val roomId = room?.id ?: 0
    val isGroup = room?.type == "group"
    // True for a dm whose peer kind is anything other than ai, including a dm with no peer at all,
    // because a null kind is not equal to ai.
    val isHumanDm = room?.type == "dm" && room.peer?.kind != "ai"
    // 我自己的 AI 角色（预置的公共角色不算）
    val myAssistantRoleId = myAiRoles.firstOrNull { !it.isPreset }?.id
    // me is the first member flagged isMe, or null when none is; the announcement edit rights
    // below depend on it.
    val me = members.firstOrNull { it.isMe }
    // Only non-AI members are counted for the header; for example, 5 members of which 2 are AI
    // show 3.
    val humanMemberCount = members.count { !it.isAi }

    // listState has no key, so the same scroll state object is kept across a room switch.
    val listState = rememberLazyListState()
    // Keyed by roomId, so switching rooms rebuilds the field from that room's saved draft instead
    // of carrying the old text over.
    val input = remember(roomId) { mutableStateOf(TextFieldValue(DraftStore.get(roomId))) }
    // Also keyed by roomId, so text remembered for restoring after an error never leaks into
    // another room.
    val lastAttempt = remember(roomId) { mutableStateOf("") }
    // This state and the other unkeyed flags up to annEditing carry over when roomId changes; only
    // the announcement expand, edit and draft states and the two values above are rebuilt per
    // room.
    val highlightId = remember { mutableStateOf<Int?>(null) }
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    val voicePlayingId = remember { mutableStateOf<Int?>(null) }
    val voicePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val voiceProgressSec = remember { mutableStateOf(0) }
    val shareAiTarget = remember { mutableStateOf<MessageOut?>(null) }
    val actionTarget = remember { mutableStateOf<MessageOut?>(null) }
    val forwarding = remember { mutableStateOf<MessageOut?>(null) }
    val attachMenuOpen = remember { mutableStateOf(false) }
    val voiceRecordOpen = remember { mutableStateOf(false) }
    val membersOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val askOpen = remember { mutableStateOf(false) }
    val askInput = remember { mutableStateOf("") }
    val placeOpen = remember { mutableStateOf(false) }
    val annExpanded = remember(roomId) { mutableStateOf(false) }
    val annEditing = remember(roomId) { mutableStateOf(false) }
    // annDraft is seeded from the announcement when the room first composes; the edit link reseeds
    // it each time editing starts, so a newer announcement is picked up then.
    val annDraft = remember(roomId) { mutableStateOf(room?.announcement.orEmpty()) }
    val annPreview = remember { mutableStateOf(false) }

    // 草稿：每次输入变化都存进 DraftStore
    LaunchedEffect(roomId, input.value.text) { saveDraft(roomId, input) }
    // 发送出错：把没发出去的文字放回空输入框
    LaunchedEffect(chatError) { restoreLastAttempt(chatError, lastAttempt, input) }
    // The effect restarts when the flag flips either way but only loads on opening, so members are
    // fetched every time the sheet opens.
    LaunchedEffect(membersOpen.value) { if (membersOpen.value) loadMembersOnOpen(onLoadMembers) }
    // Any change of voicePlayingId restarts the effect, which cancels the previous
    // trackVoiceProgress run before the new one starts.
    LaunchedEffect(voicePlayingId.value) { trackVoiceProgress(voicePlayingId, voicePlayer, voiceProgressSec) }
    // On entering a room the last known fix is pushed up once; lastKnown may give null, and
    // onRefreshLocation receives that null as it is.
    LaunchedEffect(roomId) { onRefreshLocation(LocationHelper.lastKnown(ctx)) }
    // Leaving the room or the screen releases any voice player and clears the playing id, so audio
    // does not continue into another room.
    DisposableEffect(roomId) {
        onDispose {
            voicePlayer.value?.release()
            voicePlayer.value = null
            voicePlayingId.value = null
        }
    }
    // 新消息到达时滚到底部；在顶部加载更早的消息不改变最后一条，所以不会跳动
    val lastId = messages.lastOrNull()?.id
    // 发送成功后不再有要放回的文字
    LaunchedEffect(sending, lastId) { if (!sending && chatError == null) lastAttempt.value = "" }
    // Item messages.size is the last message because the older-messages header takes item 0; with
    // 20 messages, item 20 is the last one. The jump is skipped while a scroll target is pending,
    // so it does not override that jump.
    LaunchedEffect(lastId) {
        if (lastId != null && scrollToMessageId == null) listState.scrollToItem(messages.size)
    }
    // 从搜索 / 通知跳到某条消息：找到后滚过去并高亮；加载完才交还目标，免得后续分页又滚到底部
    LaunchedEffect(scrollToMessageId, messages.size, loading) {
        val target = scrollToMessageId ?: return@LaunchedEffect
        val idx = messages.indexOfFirst { it.id == target }
        if (idx >= 0) {
            // The +1 skips the header item: the message at index 3 sits at list item 4.
            listState.scrollToItem(idx + 1)
            highlightId.value = target
        }
        // A target that is never found is still handed back once loading ends, so it does not stay
        // pending.
        if (!loading) onScrollConsumed()
    }

    // The preview bitmap is first written to a cache file; if that fails, cameraUri returns null
    // and nothing is attached.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) cameraUri(ctx, bmp)?.let { onAttachMedia(it, true) }
    }
    // A cancelled picker returns null, and then nothing is attached.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onAttachMedia(uri, true)
    }
    // An empty list means the picker was cancelled or nothing was chosen.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onAttachFiles(uris)
    }
    // The recorder opens only after the requested permission is granted; a denial just leaves it
    // closed, with no message.
    val voicePermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) voiceRecordOpen.value = true
    }

    val hasPending = pendingAttachment != null || pendingFiles.isNotEmpty()
    // Sending needs text or something pending, and no send or upload in progress. For example,
    // blank text with one pending file and no upload gives true.
    val canSend = (input.value.text.isNotBlank() || hasPending) && !sending && !mediaUploading
    // send() checks canSend again before acting. With something pending, the text goes out as its
    // caption through onSendAttachment and is not stored in lastAttempt, so only plain text is
    // restored after an error. The input is cleared at once in both cases.
    fun send() {
        if (!canSend) return
        val text = input.value.text
        if (hasPending) {
            onSendAttachment(text)
        } else {
            lastAttempt.value = text
            onSend(text, LocationHelper.lastKnown(ctx))
        }
        input.value = TextFieldValue("")
    }

    // imePadding keeps the input bar above the soft keyboard.
    Column(modifier.fillMaxSize().background(colors.background).imePadding()) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                LText(room?.let { roomDisplayName(it) } ?: "", color = colors.onSurface, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only groups show the member count, and tapping it opens the members sheet.
                if (isGroup) {
                    Row(Modifier.clickable { membersOpen.value = true }, verticalAlignment = Alignment.CenterVertically) {
                        ChatScreenMemberCount(humanMemberCount)(this)
                    }
                }
            }
            // Summary and ask exist only for groups; the ask button toggles the ask panel open and
            // closed.
            if (isGroup) {
                TextButton(onClick = onRequestSummary) { LText("总结", fontSize = 13.sp) }
                TextButton(onClick = { askOpen.value = !askOpen.value }) { LText("问 AI", fontSize = 13.sp) }
            }
            // The call button appears only when a start callback is supplied.
            if (onStartVoiceCall != null) TextButton(onClick = onStartVoiceCall) { LText("通话", fontSize = 13.sp) }
            IconButton(onClick = { settingsOpen.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "设置") }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))

        // 群公告
        val announcement = room?.announcement
        // Owner, owner group, admin group or canManage each grant editing; with no me entry,
        // editing is off.
        val canEditAnn = me != null && (me.isOwner || me.isOwnerGroup || me.isAdminGroup || me.canManage)
        // The panel shows for groups that have an announcement, and also for editors when it is
        // empty, so they can reach the edit link to write the first one.
        if (isGroup && (!announcement.isNullOrBlank() || canEditAnn)) {
            Column(Modifier.fillMaxWidth().background(colors.surfaceVariant.copy(alpha = 0.3f)).padding(horizontal = 14.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LText("群公告", color = colors.primary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    if (canEditAnn && !annEditing.value) {
                        LText("编辑", color = colors.primary, fontSize = 12.sp, modifier = Modifier.clickable {
                            annDraft.value = announcement.orEmpty(); annPreview.value = false; annEditing.value = true
                        })
                        Spacer(Modifier.width(12.dp))
                    }
                    // The expand toggle is hidden while editing and when there is no text to
                    // expand.
                    if (!annEditing.value && !announcement.isNullOrBlank()) {
                        LText(if (annExpanded.value) "收起" else "展开", color = colors.onSurfaceVariant, fontSize = 12.sp,
                            modifier = Modifier.clickable { annExpanded.value = !annExpanded.value })
                    }
                }
                // While editing, the preview toggle swaps the text editor for a Markdown render of
                // the draft.
                if (annEditing.value) {
                    TextButton(onClick = { annPreview.value = !annPreview.value }, content = { ChatScreenPreviewLabel(annPreview)(this) })
                    if (annPreview.value) MarkdownDocument(annDraft.value, fontSize = 13.sp, lineHeight = 19.sp)
                    else AnnouncementEditor(annDraft.value.length, annDraft)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AnnouncementButtonRow(announcement, onSaveAnnouncement, annDraft, annEditing)
                        Spacer(Modifier.weight(1f))
                        ChatScreenSaveAnnouncement(onSaveAnnouncement, annDraft, annEditing, annExpanded)()
                    }
                } else if (!announcement.isNullOrBlank()) {
                    // Collapsed, the announcement is one line with newlines turned into spaces;
                    // expanded, it is rendered as Markdown.
                    if (annExpanded.value) MarkdownDocument(announcement, fontSize = 13.sp, lineHeight = 19.sp)
                    else Text(announcement.replace("\n", " "), color = colors.onSurface, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // AI 总结
        if (summaryLoading || summaryError != null || summary != null) {
            // The panel stays up while loading, on an error or with a result, so onDismissSummary
            // must clear all three for it to go away.
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LText("AI 总结", color = colors.primary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    LText("关闭", color = colors.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDismissSummary))
                }
                // Missing summary fields are passed as empty strings or an empty list, so the
                // content helper never sees null parts.
                ChatScreenSummaryContent(
                    summaryLoading, summaryError, summary,
                    summary?.title.orEmpty(), summary?.summary.orEmpty(), summary?.points.orEmpty(),
                    summary?.audience.orEmpty(), summary?.conclusion.orEmpty(),
                )()
            }
            HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))
        }

        // 问群里的 AI
        if (askOpen.value) {
            // The ask panel's open state and question are local; only the close link clears the
            // question and calls onDismissAiAnswer.
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(askInput.value, { askInput.value = it }, singleLine = true,
                        placeholder = { LText("问问群里聊了什么") }, modifier = Modifier.weight(1f))
                    // Blank questions are ignored and others are trimmed before onAskAi; the
                    // button stays disabled while a request is running.
                    TextButton(
                        onClick = { if (askInput.value.isNotBlank()) onAskAi(askInput.value.trim()) },
                        enabled = !aiAskLoading,
                        content = { ChatScreenAskLabel(aiAskLoading, aiAnswer, aiAskError)(this) },
                    )
                }
                if (aiAskError != null) LText(aiAskError, color = colors.error, fontSize = 12.5.sp)
                if (aiAnswer != null) MarkdownDocument(aiAnswer.text, fontSize = 13.sp, lineHeight = 19.sp)
                LText("关闭", color = colors.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.clickable {
                    askOpen.value = false; askInput.value = ""; onDismissAiAnswer()
                })
            }
            HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))
        }

        // 消息
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty hint sits behind the list in the same Box and shows only while there are
            // no messages, either as a loading line or as an empty line.
            if (messages.isEmpty()) {
                LText(if (loading) "加载中…" else "还没有消息", color = colors.onSurfaceVariant, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.Center))
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The fixed older item is always item 0, which is why message positions elsewhere
                // are shifted by one.
                item(key = "older") {
                    // Older messages are offered when the first loaded seq is above 1: seq 5 shows
                    // the link, while seq 1 or an empty list, read as 0, shows nothing.
                    val hasOlder = (messages.firstOrNull()?.seq ?: 0) > 1
                    if (loadingOlder) {
                        LText("加载中…", color = colors.onSurfaceVariant, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().padding(8.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    } else if (hasOlder) {
                        LText("加载更早的消息", color = colors.primary, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().clickable(onClick = onLoadOlder).padding(8.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
                // One ChatScreenItemContent carries the shared row state and callbacks for every
                // message item; the lambda that sets actionTarget is how a row opens the action
                // sheet further down.
                val content = ChatScreenItemContent(
                    messages, highlightId, messages, { actionTarget.value = it }, ctx, isGroup, isHumanDm,
                    myAssistantRoleId, previewImageUrl, voicePlayingId, voiceProgressSec, voicePlayer, shareAiTarget,
                )
                // Keys are message ids, so ids must be unique within messages or the lazy list
                // throws.
                items(messages.size, key = { messages[it].id }) { i -> content(this, i) }
            }
        }

        // 出错与重发
        if (chatError != null) {
            LText(chatError, color = colors.error, fontSize = 12.5.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp))
        }
        // 回复
        if (replyTarget != null) {
            // The reply preview turns newlines into spaces and ellipsizes, so it stays on one
            // line.
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("回复 ${replyTarget.senderName}：${replyTarget.body.replace("\n", " ")}", color = colors.onSurfaceVariant,
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                LText("取消", color = colors.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onClearReplyTarget))
            }
        }
        // 待发送附件
        if (pendingAttachment != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${if (pendingAttachment.isImage) "🖼" else "📎"} ${pendingAttachment.name} ${pendingAttachment.displaySize}",
                    fontSize = 12.sp, color = colors.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = onClearAttachment, modifier = Modifier.size(28.dp)) { ChatScreenRemoveAttachmentIcon() }
            }
        }
        // Each pending file gets its own row and is removed by its uri string.
        for (f in pendingFiles) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${f.name} ${f.displaySize}", fontSize = 12.sp, color = colors.onSurface, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = { onRemoveFile(f.uri) }, modifier = Modifier.size(26.dp)) { ChatScreenRemoveFileIcon() }
            }
        }
        // @AI：群里的 AI 成员
        val aiMembers = members.filter { it.isAi && it.aiRoleId != null }
        // Only AI members with an aiRoleId can be mentioned, and the row shows only in groups;
        // that filter is why the role id can be unwrapped with !! when a chip is tapped.
        if (isGroup && aiMembers.isNotEmpty()) {
            LazyRow(Modifier.fillMaxWidth().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(aiMembers.size) { i ->
                    val m = aiMembers[i]
                    // A chip is highlighted when its role id is in mentions, and tapping it
                    // toggles the id through onToggleMention.
                    val on = m.aiRoleId in mentions
                    Text("@${m.displayName}", fontSize = 12.sp, color = if (on) colors.onPrimary else colors.primary,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (on) colors.primary else colors.surfaceVariant)
                            .clickable { onToggleMention(m.aiRoleId!!) }.padding(horizontal = 8.dp, vertical = 3.dp))
                }
            }
        }
        // 位置
        if (locationLabel.isNotBlank()) {
            // Tapping the location line opens the city picker dialog.
            LText("📍 $locationLabel", color = colors.onSurfaceVariant, fontSize = 11.5.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp).clickable { placeOpen.value = true })
        }
        // 输入栏
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attachMenuOpen.value = true }) { Icon(Icons.Default.Add, contentDescription = "附件") }
                DropdownMenu(expanded = attachMenuOpen.value, onDismissRequest = { attachMenuOpen.value = false }) {
                    // Each menu entry gets a lambda that launches its picker; ChatScreenAttachMenu
                    // also receives the permission launcher and both open flags so it can close
                    // the menu and open the recorder.
                    ChatScreenAttachMenu(
                        { takePhoto.launch(null) }, { pickImage.launch("image/*") }, { pickFiles.launch("*/*") },
                        ctx, voicePermLauncher, attachMenuOpen, voiceRecordOpen,
                    )(this)
                }
            }
            // Shows up to four lines; the placeholder becomes a caption prompt while something is
            // pending.
            OutlinedTextField(
                value = input.value, onValueChange = { input.value = it },
                placeholder = { LText(if (hasPending) "添加说明（可选）" else "说点什么…") },
                maxLines = 4, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { send() }, enabled = canSend) { ChatScreenSendIcon(canSend)() }
        }
    }

    // 长按消息：操作面板（回复 / 转发 / 复制 / 保存图片 / 撤回）
    val target = actionTarget.value
    // The action sheet is fed by position through ChatMessageActionsContent. Forward and revoke
    // look the message up again by id in the current list, so an id no longer present does nothing
    // but still closes the sheet. canRevoke is worked out when this composes, so the two-minute
    // window is checked then, not when the user taps. The zero and false values fill positions
    // that ChatMessageActions does not read.
    ChatMessageActionsContent(
        target, forwarding.value,
        { id -> messages.firstOrNull { it.id == id }?.let { forwarding.value = it }; actionTarget.value = null },
        { id -> messages.firstOrNull { it.id == id }?.let(onRevoke); actionTarget.value = null },
        target != null && canRevokeMessage(target), 0,
        { actionTarget.value = null },
        false,
        { target?.let(onSetReplyTarget); actionTarget.value = null },
        target?.media?.isImage == true,
        { target?.media?.let { onSaveImages(listOf(it.url)) }; actionTarget.value = null },
        0, 0, 0,
    ).invoke(currentComposer, 0)

    // Forward targets leave out the current room; picking one clears forwarding before onForward
    // runs, which closes the picker.
    forwarding.value?.let { msg ->
        ForwardPickerDialog(
            rooms = rooms.filter { it.id != roomId },
            from = msg.senderName,
            onPick = { r -> forwarding.value = null; onForward(msg, r) },
            onDismiss = { forwarding.value = null },
        )
    }

    // The recorder closes before onSendVoice gets the file and its length in seconds.
    if (voiceRecordOpen.value) {
        VoiceRecordDialog(
            onDismiss = { voiceRecordOpen.value = false },
            onSend = { f, sec -> voiceRecordOpen.value = false; onSendVoice(f, sec) },
        )
    }

    // Sharing an AI message asks for confirmation first and shows up to six lines of its body.
    shareAiTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { shareAiTarget.value = null },
            title = { LText("分享到会话") },
            text = { Text(m.body, maxLines = 6, overflow = TextOverflow.Ellipsis, fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = { shareAiTarget.value = null; onShareAi(m.senderName, m.body) }) { LText("分享") } },
            dismissButton = { TextButton(onClick = { shareAiTarget.value = null }) { LText("取消") } },
        )
    }

    // The preview dialog is shown while previewImageUrl is set, and dismissing it clears the URL.
    previewImageUrl.value?.let { url -> ImagePreviewDialog(url) { previewImageUrl.value = null } }

    if (placeOpen.value) {
        // The name state is remembered inside this block, so it starts empty every time the dialog
        // opens.
        val name = remember { mutableStateOf("") }
        // Names are cut to 30 characters as they are typed. Confirm sends the trimmed name with
        // the last fix's coordinates, or 0.0 and 0.0 when there is no fix, and a blank name only
        // closes the dialog. The device button clears the manual place and refreshes from the last
        // fix.
        AlertDialog(
            onDismissRequest = { placeOpen.value = false },
            title = { LText("选城市") },
            text = {
                OutlinedTextField(name.value, { name.value = it.take(30) }, singleLine = true, placeholder = { LText("城市名") })
            },
            confirmButton = {
                TextButton(onClick = {
                    placeOpen.value = false
                    val fix = LocationHelper.lastKnown(ctx)
                    if (name.value.isNotBlank()) onSetManualPlace(name.value.trim(), fix?.lat ?: 0.0, fix?.lon ?: 0.0)
                }) { LText("确定") }
            },
            dismissButton = {
                TextButton(onClick = {
                    placeOpen.value = false
                    onClearManualPlace()
                    onRefreshLocation(LocationHelper.lastKnown(ctx))
                }) { LText("用设备定位") }
            },
        )
    }

    if (membersOpen.value) {
        MembersSheet(
            members = members, friends = friends, mentions = mentions, myAiRoles = myAiRoles,
            onToggleMention = onToggleMention, onSetMemberAdmin = onSetMemberAdmin, onInviteFriends = onInviteFriends,
            onAddAi = onAddAi, onClaimOwner = onClaimOwner, onTransferOwner = onTransferOwner,
            onRelinquishOwner = onRelinquishOwner, onDismiss = { membersOpen.value = false },
        )
    }

    if (settingsOpen.value) {
        // The settings sheet is fed by position, with empty lists and constant or no-op lambdas in
        // most slots; the group flag, room id, leave callback, close and open-members actions and
        // the member count are the real values.
        ChatSettingsSheetContent(
            emptyList<Any>(), emptyList<Any>(), emptyList<Any>(), isGroup, false, { null }, {}, { roomId },
            false, { false }, { settingsOpen.value = false }, onLeaveRoom, {}, { settingsOpen.value = false; membersOpen.value = true },
            false, { _, _ -> }, false, humanMemberCount, 0, 0,
        ).invoke(currentComposer, 0)
    }
}

/** 撤回窗口：自己发的、未撤回、发出不到 2 分钟（时间解析失败时不拦）。 */
internal fun canRevokeMessage(m: MessageOut, nowMs: Long = System.currentTimeMillis()): Boolean {
    // Only the sender's own messages that are not yet revoked can qualify.
    if (!m.mine || m.revoked) return false
    // Instant.parse accepts only ISO-8601 instant text; anything else, or a parse failure, takes
    // the early true path.
    val sent = runCatching { Instant.parse(m.createdAt).toEpochMilli() }.getOrNull() ?: return true
    // The window is inclusive: a gap of exactly 120000 ms still passes, and 120001 ms does not.
    return nowMs - sent <= 120_000L
}

/** 拍照预览图存进 cacheDir/camera，发送后由 ImageCompressor.cleanupSentTemp 删除。 */
private fun cameraUri(ctx: Context, bmp: Bitmap): Uri? = runCatching {
    // The camera folder under cacheDir is created on demand.
    val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
    // A millisecond timestamp gives each capture its own name.
    val f = File(dir, "cam_${System.currentTimeMillis()}.jpg")
    // JPEG at quality 90; use closes the stream even if compress throws, and the outer runCatching
    // turns any failure into null.
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Returns a file URI that points into the app cache.
    Uri.fromFile(f)
}.getOrNull()

/** 全屏看图，可保存到相册。 */
@Composable
internal fun ImagePreviewDialog(url: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // saving and saveMsg start over when url changes, so a new image never shows an old save
    // status.
    val saving = remember(url) { mutableStateOf(false) }
    val saveMsg = remember(url) { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        // A tap anywhere on the black backdrop, the image included, dismisses; the save button
        // handles its own clicks.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
            Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (saveMsg.value.isNotEmpty()) LText(saveMsg.value, color = Color.White, fontSize = 12.sp)
                // The button is disabled while saving is true, and saveImage receives both saving
                // and saveMsg to update. The launch uses the dialog's composition scope, which is
                // cancelled when the dialog leaves composition.
                TextButton(onClick = {
                    saving.value = true
                    scope.launch { saveImage(ctx, url, saving, saveMsg) }
                }, enabled = !saving.value) { saveLabel(saving) }
            }
        }
    }
}

/** 一条消息：系统提示居中；普通消息按收发左右排，带引用、转发来源、图片、语音、文件。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    m: MessageOut,
    replyTarget: MessageOut?,
    onLongPress: (MessageOut) -> Unit,
    onImageClick: (String) -> Unit,
    isPlayingVoice: Boolean,
    voiceProgressSec: Int,
    onVoicePlayToggle: () -> Unit,
    canShareToAi: Boolean,
    onShareToAi: () -> Unit,
    canAskBot: Boolean,
    onAskBot: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // System messages are centred plain text and return early, with no bubble, long press or
    // action links.
    if (m.isSystemKind) {
        Text(m.body, color = colors.onSurfaceVariant, fontSize = 11.5.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
    ) {
        // Sender names show only on others' messages, with separate fallbacks for AI and for
        // members when the name is blank.
        if (!m.mine) LText(m.senderName.ifBlank { if (m.isAi) "AI" else "成员" }, color = colors.onSurfaceVariant, fontSize = 11.sp)
        // Bubbles are capped at 300 dp wide. combinedClickable needs an onClick, so an empty one
        // is given and only the long press reaches onLongPress.
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (m.mine) colors.primary.copy(alpha = 0.18f) else colors.surfaceVariant, RoundedCornerShape(10.dp))
                .combinedClickable(onClick = {}, onLongClick = { onLongPress(m) })
                .padding(horizontal = 10.dp, vertical = 7.dp),
        ) {
            // A revoked message shows only the placeholder. return@Column leaves the bubble before
            // quote, media and body, but the share and more links below it still render.
            if (m.revoked) {
                LText("消息已撤回", color = colors.onSurfaceVariant, fontSize = 13.sp)
                return@Column
            }
            // A supplied replyTarget wins over the message's own replyTo, and only the replyTo
            // path checks revoked and swaps in the revoked text.
            val quote = replyTarget?.let { it.senderName to it.body } ?: m.replyTo?.let { it.senderName to (if (it.revoked) "消息已撤回" else it.body) }
            if (quote != null) {
                Text("${quote.first}：${quote.second.replace("\n", " ")}", color = colors.onSurfaceVariant, fontSize = 11.5.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 4.dp))
            }
            if (!m.forwardedFrom.isNullOrBlank()) LText("转发自 ${m.forwardedFrom}", color = colors.onSurfaceVariant, fontSize = 11.sp)
            val media = m.media
            if (media != null) {
                // Voice is checked before image, so media flagged as both shows as voice; anything
                // else becomes a file line.
                when {
                    media.isVoice -> Row(Modifier.clickable(onClick = onVoicePlayToggle), verticalAlignment = Alignment.CenterVertically) {
                        Text(if (isPlayingVoice) "⏸" else "▶", color = colors.primary, fontSize = 15.sp)
                        Spacer(Modifier.width(8.dp))
                        // While playing, progress and total length are shown as a pair; otherwise
                        // only the total.
                        Text(if (isPlayingVoice) "${formatVoiceDuration(voiceProgressSec)} / ${formatVoiceDuration(media.duration)}"
                            else formatVoiceDuration(media.duration), color = colors.onSurface, fontSize = 13.sp)
                    }
                    // Images are clamped to 80 to 220 dp wide and 60 to 260 dp high, and tapping
                    // passes the URL to onImageClick; a blank name gives no content description.
                    media.isImage -> AsyncImage(
                        model = media.url, contentDescription = media.name.ifBlank { null },
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.widthIn(min = 80.dp, max = 220.dp).heightIn(min = 60.dp, max = 260.dp).clickable { onImageClick(media.url) },
                    )
                    else -> Text("📎 ${media.name} ${media.displaySize}", color = colors.onSurface, fontSize = 13.sp)
                }
            }
            if (m.body.isNotBlank()) {
                // AI bodies render as Markdown and human bodies as plain text.
                if (m.isAi) MarkdownDocument(m.body, fontSize = 14.sp, lineHeight = 20.sp)
                else Text(m.body, color = colors.onSurface, fontSize = 14.sp)
            }
        }
        // The action links sit under the bubble, outside its long-press area.
        if (canShareToAi || canAskBot) {
            Row {
                if (canShareToAi) LText("分享", color = colors.primary, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onShareToAi).padding(4.dp))
                if (canAskBot) LText("更多", color = colors.primary, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onAskBot).padding(4.dp))
            }
        }
    }
}

/** 播放 / 停止一条语音消息；同一时间只播一条。 */
internal fun toggleVoiceMessage(
    voicePlayingId: MutableState<Int?>,
    voicePlayer: MutableState<MediaPlayer?>,
    voiceProgressSec: MutableState<Int>,
    ctx: Context,
    m: MessageOut,
) {
    // Read before teardown, because teardown clears voicePlayingId.
    val wasPlaying = voicePlayingId.value == m.id
    // Any current player is stopped and released, whichever message it belongs to; stop can throw
    // in some player states, so it is wrapped.
    voicePlayer.value?.let { runCatching { it.stop() }; it.release() }
    voicePlayer.value = null
    voicePlayingId.value = null
    voiceProgressSec.value = 0
    // Tapping the playing message only stops it; tapping another message stops the old one and
    // goes on to start the new one.
    if (wasPlaying) return
    // A missing or blank URL means nothing to play, and the old player has already been stopped by
    // this point.
    val url = m.media?.url?.takeIf { it.isNotBlank() } ?: return
    val mp = MediaPlayer()
    val ok = runCatching {
        mp.setDataSource(ctx, Uri.parse(url))
        // Playback begins only when preparation finishes, because prepareAsync returns before the
        // player is ready.
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener { p ->
            if (voicePlayer.value === p) {
                p.release()
                voicePlayer.value = null
                voicePlayingId.value = null
                voiceProgressSec.value = 0
            }
        }
        mp.prepareAsync()
    }.isSuccess
    // If any setup step throws, the new player is released and all voice state stays cleared.
    if (!ok) { mp.release(); return }
    // State is published only after setup succeeds; the prepared callback may fire later and start
    // the sound then.
    voicePlayer.value = mp
    voicePlayingId.value = m.id
}

/**
 * Plain readers that return the current value held by each state.
 */
internal fun chatScreenHighlightId(s: MutableState<Int?>): Int? = s.value
internal fun chatScreenVoicePlayingId(s: MutableState<Int?>): Int? = s.value
internal fun chatScreenVoiceProgressSec(s: MutableState<Int>): Int = s.value

/** Runs composable content with the composer a restart lambda hands over. */
@Suppress("UNCHECKED_CAST")
internal fun invokeComposable(composer: Composer?, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer!!, changed)
}

/**
 * 长按操作面板：由 ChatMessageActionsContent / ChatMessageActionsRestartContent 按位置调用，两个 MessageOut? 是长按的消息和正在转发的消息
 * （转发时面板不显示）。复制在这里直接写剪贴板；unused* 只为对上调用方的参数位置。
 */
internal fun ChatMessageActions(
    target: MessageOut?,
    forwarding: MessageOut?,
    onForward: (Int) -> Unit,
    onRevoke: (Int) -> Unit,
    canRevoke: Boolean,
    unused1: Int,
    onDismiss: () -> Unit,
    unused2: Boolean,
    onReply: () -> Unit,
    hasImage: Boolean,
    onSaveImage: () -> Unit,
    unused3: Int,
    unused4: Int,
    dirty: Int,
    composer: Composer?,
    changed: Int,
) = invokeComposable(composer, changed) {
    if (target != null && forwarding == null) {
        // The clipboard manager is a composition local, so it has to be read here inside
        // composition rather than in the click handler.
        val clipboard = LocalClipboardManager.current
        // imageUrls holds the media URL only when hasImage is true, and is empty otherwise. Copy
        // writes the body to the clipboard and closes the sheet itself, while the other actions
        // rely on their callbacks to close it.
        MessageActionSheet(
            message = target,
            imageUrls = listOfNotNull(target.media?.takeIf { hasImage }?.url),
            onCopy = { clipboard.setText(AnnotatedString(target.body)); onDismiss() },
            onForward = { onForward(target.id) },
            onSaveImage = { onSaveImage() },
            onDismiss = onDismiss,
            onReply = onReply,
            canRevoke = canRevoke,
            onRevoke = { onRevoke(target.id) },
        )
    }
}

/** ChatMessageActions 的重组入口（ChatMessageActionsRestartContent）。 */
internal fun ChatMessageActionsRestart(
    target: MessageOut?, forwarding: MessageOut?, onForward: (Int) -> Unit, onRevoke: (Int) -> Unit,
    canRevoke: Boolean, unused1: Int, onDismiss: () -> Unit, unused2: Boolean, onReply: () -> Unit,
    hasImage: Boolean, onSaveImage: () -> Unit, unused3: Int, unused4: Int, dirty: Int, composer: Composer?, changed: Int,
) = ChatMessageActions(target, forwarding, onForward, onRevoke, canRevoke, unused1, onDismiss, unused2, onReply,
    hasImage, onSaveImage, unused3, unused4, dirty, composer, changed or 1)

/**
 * ChatScreen 的重组入口（ChatScreenRestartContent 按位置传入捕获的值）。能认出的值按名字转给 ChatScreen；
 * 站内搜索三项（searchQuery、onCloseSearch、onSearchQueryChange）在 ChatScreen 里没有对应，其余位置只为对上调用方。
 */
@Suppress("UNUSED_PARAMETER")
internal fun ChatScreenRestart(
    chatError: String?,
    members: List<*>,
    chatMessages: List<*>,
    messages: List<MessageOut>,
    hasMoreOlder: Boolean,
    chatHeader: String?,
    isAdmin: () -> Boolean,
    onToggleSettings: (Int) -> Unit,
    channelId: (Int) -> Unit,
    loading: () -> Unit,
    store: () -> Unit,
    me: List<*>,
    onIgnoreUser: (Int) -> Unit,
    orphanedMention: Boolean,
    orphanedReply: Boolean,
    isVideoPreview: Boolean,
    videoUri: ChannelOut?,
    sendTtl: (Int) -> Unit,
    didMutateRoom: () -> Unit,
    setDidMutateRoom: () -> Unit,
    onDmFromPicture: (Int) -> Unit,
    onSetMemberRole: () -> Unit,
    onRemoveMuzzle: Boolean,
    isOwner: Boolean,
    onTransferOwnership: Int?,
    onLoadBlocked: String?,
    onUnblockUser: (Int) -> Unit,
    user: (Int) -> Unit,
    idleMs: () -> Unit,
    sendTypingEvent: Int,
    onDeleteMessage: Boolean,
    onEditMessage: Boolean,
    onSetPinMessage: () -> Unit,
    setQuotePreview: Int?,
    sendTtlInitial: () -> Unit,
    replyTarget: MessageOut?,
    replyTo: () -> Unit,
    clearReply: Boolean,
    onForwardFile: () -> Unit,
    onForwardSelected: () -> Unit,
    emojiOptions: () -> Unit,
    onViewHistory: (Int, Int) -> Unit,
    pendingAttachment: PendingAttachment?,
    pendingFiles: List<*>,
    onPin: () -> Unit,
    onDeleteTtl: (Int) -> Unit,
    onMentionPicker: (Int) -> Unit,
    didSavePictureFromUrl: String?,
    onViewAsUser: String?,
    onViewHashMatches: Boolean,
    isGroup: (Int?) -> Unit,
    role: Boolean,
    composerRef: (Int, Int) -> Unit,
    summary: AiSummaryOut?,
    summaryLoading: Boolean,
    summaryError: String?,
    onRequestSummary: () -> Unit,
    onDismissSummary: () -> Unit,
    aiAnswer: AiAskOut?,
    aiAskLoading: Boolean,
    aiAskError: String?,
    onAskAi: (String) -> Unit,
    onDismissAiAnswer: () -> Unit,
    searchQuery: String?,
    onCloseSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    changed5: Int,
    changed6: Int,
    default: Int,
    default1: Int,
    default2: Int,
    composer: Composer?,
    callChanged: Int,
) = invokeComposable(composer, callChanged or 1) {
    // Only these arguments reach ChatScreen; room, members, loading and every other ChatScreen
    // parameter keep their defaults, and pendingFiles keeps only its PendingAttachment elements.
    ChatScreen(
        chatError = chatError,
        messages = messages,
        replyTarget = replyTarget,
        pendingAttachment = pendingAttachment,
        pendingFiles = pendingFiles.filterIsInstance<PendingAttachment>(),
        summary = summary,
        summaryLoading = summaryLoading,
        summaryError = summaryError,
        onRequestSummary = onRequestSummary,
        onDismissSummary = onDismissSummary,
        aiAnswer = aiAnswer,
        aiAskLoading = aiAskLoading,
        aiAskError = aiAskError,
        onAskAi = onAskAi,
        onDismissAiAnswer = onDismissAiAnswer,
    )
}

/** 附件菜单各项与公告保存按钮的文字。 */
internal object ChatScreenLabels {
    /**
     * Each label is a stored composable lambda, so the same instance is passed on every use
     * instead of a new one per composition.
     */
    val takePhotoLabel: @Composable () -> Unit = { LText("拍照") }
    val pickImageLabel: @Composable () -> Unit = { LText("选图片") }
    val pickFileLabel: @Composable () -> Unit = { LText("选文件") }
    val voiceMessageLabel: @Composable () -> Unit = { LText("语音消息") }
    val saveLabel: @Composable RowScope.() -> Unit = { LText("保存") }
}
