/*
 * Renders the community area as three stateless-by-default Compose screens: a channel list with a
 * local subscribed-or-pinned filter, a channel's post list with invite, posting, subscription and
 * leave controls, and a single-post reader with reactions, comments, owner actions and an AI
 * summary dialog. Every action that changes data is handed to a caller-supplied callback, and the
 * screens keep only dialog visibility, drafts and busy flags in remembered state. Creation and
 * edit dialogs pass a completion callback that takes a Boolean, so a dialog stays open and locked
 * until the caller reports the result. The helpers near the end turn ISO instants into local
 * display text and map a channel kind string to a label and a tint.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.i18n.LText
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.contentColorFor
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.calvelia.p8super.data.PostBriefOut
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.i18n.L10n
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import java.time.Instant

/**
 * ISO instants carry no zone, so formatting one with year, month and hour fields needs the
 * attached zone. ZoneId.systemDefault() is read once when this top-level value is first
 * initialised, so a later change of device zone does not affect already formatted dates.
 */
private val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    .withZone(ZoneId.systemDefault())

/**
 * Lists channels and routes taps: a row opens through onOpen, its pin button goes through
 * onSelect, and the header buttons only call their callbacks. subscribedOnly does not filter
 * anything here; the list is filtered only by the local toggle, and subscribedOnly just drives the
 * header spinner and the empty placeholder.
 */
@Composable
fun CommunityScreen(
    channels: List<ChannelOut>, subscribedOnly: Boolean, error: String?,
    onOpen: (ChannelOut) -> Unit, onOpenAssistant: () -> Unit, onApplyChannel: () -> Unit,
    onRefresh: () -> Unit = {}, onManage: () -> Unit = {},
    pinnedRoomIds: Set<Int> = emptySet(), onSelect: (ChannelOut) -> Unit = {},
) {
    // Held as a MutableState object rather than only through a delegate because
    // SubscriptionTabLabel receives the state itself, so the label and the filter read the same
    // value. Plain remember keeps it across recompositions but not across activity recreation.
    val onlySubscribed = remember { mutableStateOf(false) }
    var filterOn by onlySubscribed
    // Recomputed only when the channels, the pinned set or the toggle change. With the filter on,
    // a channel stays if it is subscribed or its roomId is pinned: for channels A (subscribed), B
    // (roomId 7) and C with pinnedRoomIds {7}, the list shows A and B.
    val shown = remember(channels, pinnedRoomIds, filterOn) {
        if (filterOn) channels.filter { it.subscribed || it.roomId in pinnedRoomIds } else channels
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Orbit8Mark(Modifier.size(30.dp), true)
            Spacer(Modifier.width(10.dp))
            Column {
                LText("社区", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                LText("人与 AI 的公共空间", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            Spacer(Modifier.weight(1f))
            AssistantChip(onOpenAssistant)
            // The spinner appears only while the caller asks for subscribed channels and none have
            // arrived, so an empty result under subscribedOnly still shows a spinner rather than a
            // placeholder.
            if (subscribedOnly && channels.isEmpty()) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(Modifier.size(14.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 1.8.dp)
            }
        }
        Row(
            Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // Flips the shared state read by both the filter above and the tab label.
            TextButton(onClick = { filterOn = !filterOn }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                SubscriptionTabLabel(onlySubscribed)
            }
            TextButton(onClick = onRefresh, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                LText("刷新频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            TextButton(onClick = onManage, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                LText("管理频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            TextButton(onClick = onApplyChannel, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                LText("申请频道", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        // The error line is shown above the list, not instead of it, so stale channels remain
        // visible beneath the message.
        if (error != null) LText(error, modifier = Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
        // When subscribedOnly is set and nothing is shown, this falls through to an empty
        // LazyColumn, leaving the header spinner as the only feedback. The placeholder text also
        // depends on whether the local filter is on.
        if (shown.isEmpty() && !subscribedOnly) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LText(if (filterOn) "还没有订阅频道" else "暂无频道", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // roomId is the item key, so every channel in shown must have a distinct roomId;
                // LazyColumn rejects a key used twice.
                items(shown.size, key = { shown[it].roomId }) { i ->
                    CommunityChannelRow(shown[i], onOpen, onSelect)
                }
            }
        }
    }
}

/**
 * Shows one channel's posts and its controls; the post list itself is just rows of PostItem plus
 * an optional load-more row. Post text reaches the caller through onCreate, whose second argument
 * must be called back with true on success and false on failure to release the busy state and
 * decide whether the dialog closes.
 */
@Composable
fun PostListScreen(
    channelName: String, posts: List<PostBriefOut>, error: String?,
    onBack: () -> Unit, onOpen: (PostBriefOut) -> Unit, canInvite: Boolean = false,
    onInvite: () -> Unit,
    canPost: Boolean = true,
    /** 最新公告文本，非空时显示在顶栏下方。 */
    notice: String? = null,
    onNoticeClick: () -> Unit = {},
    onCreatePost: () -> Unit = {},
    isLoadingMore: Boolean = false, canLoadMore: Boolean = false, onLoadMore: () -> Unit = {},
    canRefresh: Boolean = false, onRefresh: () -> Unit = {},
    /** 当前邀请码；null 时显示生成入口。 */
    inviteCode: String? = null,
    /** 邀请码过期时间（ISO）；null 视为旧码，已过期时以错误色提示。 */
    inviteExpiresAt: String? = null,
    onGenerateInvite: () -> Unit = {},
    /** 点击邀请码或复制按钮时回调。 */
    onCopyInvite: (String) -> Unit = {},
    onInviteReset: () -> Unit = {},
    canGenerateInvite: Boolean = false,
    /** 邀请码弹窗确认时回调。 */
    onConfirmInvite: () -> Unit = {},
    onCreate: (String, (Boolean) -> Unit) -> Unit,
    /** 传给订阅按钮标签的状态。 */
    highlight: Boolean = false,
    /** 为 true 时在顶栏下显示频道订阅行。 */
    showSubscribe: Boolean = false,
    onSubscribe: () -> Unit = {},
    /** 为 true 时订阅行显示退出频道（确认后调用 onLeaveChannel）。 */
    canLeave: Boolean = false,
    onLeaveChannel: () -> Unit = {},
    /** 非 null 时订阅行显示「AI 写」，提交写作要求。 */
    onAiWrite: ((String) -> Unit)? = null,
) {
    // Visibility of the local text-post dialog opened by the header's post button.
    var showCreateDialog by remember { mutableStateOf(false) }
    // One busy flag shared by the text-post dialog and the review composer, and also passed to
    // CreateLabel, so while either path is submitting the other sees it as busy too.
    val creating = remember { mutableStateOf(false) }
    var createBusy by creating
    // Draft of the text-post dialog only; the review composer keeps its own text in composeDraft.
    var draft by remember { mutableStateOf("") }
    /** 邀请码弹窗。 */
    var showInviteDialog by remember { mutableStateOf(false) }
    /** 审核稿编辑器（顶栏「提交审核」打开）、退出确认、AI 写作要求。 */
    val composing = remember { mutableStateOf(false) }
    // Passed as a MutableState to CreateButtonContent and PostListDraftContent so the field and
    // the submit button work on the same text.
    val composeDraft = remember { mutableStateOf("") }
    // Kept as a MutableState so setPostListLeaveConfirm and the leave dialog's button helpers can
    // open and close the dialog from outside this function.
    val leaveConfirm = remember { mutableStateOf(false) }
    // Opens the AI write dialog; it only appears when onAiWrite is also non-null.
    var aiWriting by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
    ) {
        /** 顶栏：返回、频道名及各操作按钮。 */
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back is handed straight to the caller; this screen keeps no navigation state.
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) { BackIcon() }
            LText(
                channelName,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The header invite button calls onInvite, which is separate from the invite code area
            // below that uses onGenerateInvite.
            if (canInvite) TextButton(onClick = onInvite, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                InviteLabel()
            }
            // The notice button is shown whether or not a notice text was given.
            TextButton(onClick = onNoticeClick, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { NoticeLabel() }
            // Both creation buttons appear only when posting is allowed.
            if (canPost) {
                TextButton(onClick = { composing.value = true; onCreatePost() }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { CreateLabel(creating) }
                // The header has two creation paths: the review composer (onCreatePost is also
                // told) and this button's local text-post dialog; both submit through onCreate.
                TextButton(onClick = { showCreateDialog = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                    PostLabel()
                }
            }
            // Opens the invite code dialog, whose confirm button calls onConfirmInvite.
            if (canGenerateInvite) {
                TextButton(onClick = { showInviteDialog = true }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                    InviteOpenLabel()
                }
            }
            if (canRefresh) {
                TextButton(onClick = onRefresh, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { RefreshLabel() }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        /** 频道订阅行。 */
        if (showSubscribe) {
            // The subscription row holds the AI write, leave and subscribe actions, shown only
            // when showSubscribe is true.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LText("频道订阅", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                Spacer(Modifier.weight(1f))
                // Requires both a handler and posting rights, matching the check on the dialog
                // further down.
                if (onAiWrite != null && canPost) {
                    TextButton(onClick = { aiWriting = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        LText("AI 写", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                }
                if (canLeave) {
                    // Leaving always goes through a confirmation dialog; onLeaveChannel is never
                    // called directly from this button.
                    TextButton(onClick = { setPostListLeaveConfirm(leaveConfirm, true) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        LeaveChannelLabel()
                    }
                }
                // highlight is only forwarded to the label; the click just calls onSubscribe.
                TextButton(onClick = onSubscribe, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                    SubscribedLabel(highlight)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
        }

        /**
         * 邀请区：尚未生成邀请码时显示生成入口；已有邀请码时显示邀请码、有效期及复制 / 重置 / 重新生成操作。
         */
        if (canInvite && inviteCode == null) {
            // Both the whole banner and its trailing button call onGenerateInvite, so either tap
            // starts generation.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .clickable { onGenerateInvite() }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    LText(
                        text = "点击生成邀请码",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    LText(
                        text = "生成后保存在本机，可直接发给朋友",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.5.sp
                    )
                }
                TextButton(onClick = onGenerateInvite) { GenerateLabel() }
            }
        } else if (canInvite && inviteCode != null) {
            // For a blank or null expiry both values fall back: expires is null and expired is
            // false, giving the validity-unknown text. For a non-blank value that is not an ISO
            // instant, such as "abc", expires becomes "abc" through the fmtDate fallback while
            // expired stays false, so the text reads as valid until abc.
            val expires = fmtInviteExpiry(inviteExpiresAt)
            val expired = isInviteExpired(inviteExpiresAt)

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // Tapping the code copies it only while it has not expired; an expired code is
                // shown greyed and is not clickable.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !expired) { onCopyInvite(inviteCode) }
                ) {
                    LText(
                        text = "邀请码：" + inviteCode,
                        color = if (expired) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    LText(
                        text = when {
                            expired -> "邀请码已过期（有效期至 " + expires + "），请重新生成"
                            expires != null -> "有效期至 " + expires + "（点击邀请码复制）"
                            else -> "有效期未知（旧码）；如已过期请重新生成"
                        },
                        color = if (expired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.5.sp,
                        lineHeight = 14.sp
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // Copy and reset are hidden for an expired code, leaving regenerate as the
                    // only action.
                    if (!expired) {
                        TextButton(onClick = { onCopyInvite(inviteCode) }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                            CopyLabel()
                        }
                        TextButton(onClick = onInviteReset, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) {
                            ResetLabel()
                        }
                    }
                    TextButton(onClick = onGenerateInvite, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        RegenerateLabel()
                    }
                }
            }
        }
        // The notice text is shown as given, below the invite area.
        if (notice != null) {
            /** 最新公告行。 */
            LText(
                text = notice,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp
            )
        }
        // Errors appear above the posts without hiding them.
        if (error != null) {
            LText(
                error,
                Modifier.fillMaxWidth().padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.5.sp
            )
        }

        // Posts are keyed by messageId, so each post in the list must have a distinct messageId.
        LazyColumn(Modifier.fillMaxSize()) {
            items(posts, key = { it.messageId }) { post ->
                PostItem(post, onOpen)
            }
            // The load-more row is added only when the caller says more can be loaded;
            // LoadMoreItem receives the loading flag so the same row can show progress.
            if (canLoadMore) {
                item { LoadMoreItem(isLoadingMore, onLoadMore) }
            }
        }
    }
    // Submission flow: confirm sets the busy flag, sends the trimmed draft to onCreate, and waits.
    // The completion callback clears the flag and closes the dialog only on true, so on failure
    // the dialog stays open with the draft for another try. For example, a draft of "  hi  " is
    // sent as "hi", and a draft of only spaces keeps confirm disabled.
    if (showCreateDialog) {
        AlertDialog(
            // 发布中不允许关闭弹窗
            onDismissRequest = { if (!createBusy) showCreateDialog = false },
            confirmButton = {
                Button(
                    enabled = !createBusy && draft.trim().isNotEmpty(),
                    onClick = {
                        createBusy = true
                        onCreate(draft.trim()) { ok ->
                            createBusy = false
                            // A false result leaves the dialog open and editable again.
                            if (ok) showCreateDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = if (createBusy) 0.38f else 1f),
                        contentColor = MaterialTheme.colorScheme.contentColorFor(MaterialTheme.colorScheme.primary)
                    )
                ) {
                    // While busy the button shows a fixed in-progress text instead of the normal
                    // label.
                    if (createBusy) LText("发布中") else CreateLabel(creating)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }, enabled = !createBusy) {
                    CancelLabel()
                }
            },
            title = {
                LText(
                    "发布文字帖",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LText(
                        "写下内容后，Super Life 会关闭弹窗并在频道列表顶部显示发布进度",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    // Height is clamped to 120–200 dp and 4–7 lines, so a long post scrolls inside
                    // the field instead of growing the dialog.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 200.dp),
                        minLines = 4,
                        maxLines = 7,
                        textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp),
                        label = { LText("帖子正文", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.outline) },
                        singleLine = false
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Confirm closes the dialog before calling onConfirmInvite, so the dialog is gone even if the
    // callback opens something else.
    if (showInviteDialog) {
        AlertDialog(
            onDismissRequest = { showInviteDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showInviteDialog = false
                        onConfirmInvite()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary),
                    modifier = Modifier.fillMaxWidth()
                ) { OkLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showInviteDialog = false }) {
                    CancelLabel()
                }
            },
            title = { LText("邀请码", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = {
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // 审核稿编辑器：提交中不可关闭，成功后清空草稿并关闭。
    if (composing.value) {
        // The composer's buttons come from helpers that receive the shared busy flag, the
        // composer's draft and its visibility state, so they can submit through onCreate and close
        // the dialog themselves.
        AlertDialog(
            onDismissRequest = { if (!creating.value) composing.value = false },
            confirmButton = { CreateButtonContent(onCreate, composeDraft, creating, composing) },
            dismissButton = { CancelButtonContent(creating, composing) },
            title = { LText("写帖子", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = { PostListDraftContent(composeDraft)() },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Both dismissal paths and the buttons only change leaveConfirm; onLeaveChannel is reached
    // only through PostListLeaveButton.
    if (leaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { setPostListLeaveConfirm(leaveConfirm, false) },
            confirmButton = { PostListLeaveButton(onLeaveChannel, leaveConfirm)() },
            dismissButton = { PostListCancelButton(leaveConfirm)() },
            title = { LText("退出「$channelName」？", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // AI 写帖：写作要求交给 onAiWrite 后即关闭，结果由通知提示。
    if (aiWriting && onAiWrite != null) {
        // Remembered inside the if, so the text is dropped when the dialog leaves composition and
        // starts empty on each opening.
        var instruction by remember { mutableStateOf("") }
        // Confirm closes the dialog first and then passes the trimmed instruction; it stays
        // disabled while the text is blank, so onAiWrite never receives an empty string.
        AlertDialog(
            onDismissRequest = { aiWriting = false },
            confirmButton = {
                TextButton(onClick = { aiWriting = false; onAiWrite(instruction.trim()) }, enabled = instruction.isNotBlank()) { OkLabel() }
            },
            dismissButton = { TextButton(onClick = { aiWriting = false }) { CancelLabel() } },
            title = { LText("AI 写", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = instruction,
                    onValueChange = { instruction = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    label = { LText("写作要求", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.outline) },
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * The content description goes through L10n.t because Icon takes a plain string rather than a
 * composable.
 */
@Composable
private fun BackIcon() =
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L10n.t("返回"), tint = MaterialTheme.colorScheme.onSurface)

/**
 * The header labels share the primary color at 12 sp so they line up as one button row.
 */
@Composable
private fun InviteLabel() = LText("邀请", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun NoticeLabel() = LText("公告", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun PostLabel() = LText("发帖", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun InviteOpenLabel() = LText("邀请码", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun RefreshLabel() = LText("刷新", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun GenerateLabel() = LText("生成", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

@Composable
private fun CopyLabel() = LText("复制", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

/**
 * Reset is drawn in the muted surface color, unlike the other invite actions.
 */
@Composable
private fun ResetLabel() = LText("重置", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

@Composable
private fun RegenerateLabel() = LText("重新生成", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)

/**
 * No color or size is set, so the label takes the dialog button's defaults.
 */
@Composable
private fun OkLabel() = LText("确定")

@Composable
internal fun CancelLabel() = LText("取消")

/**
 * Drawn in the error color to mark leaving as destructive.
 */
@Composable
internal fun LeaveChannelLabel() = LText("退出频道", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)

/**
 * Shared setter used by the leave button and by the leave dialog's dismiss handler.
 */
internal fun setPostListLeaveConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 审核稿输入框的装饰：空草稿时先画提示。 */
internal fun PostListDraftDecoration(draftState: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField -> DraftHint(draftState, innerTextField) }

/**
 * Reuses the list item renderer for a single post by wrapping it in a one-element list and
 * invoking the returned item content for index 0 in this item scope.
 */
@Composable
private fun LazyItemScope.PostItem(post: PostBriefOut, onOpen: (PostBriefOut) -> Unit) =
    PostListItemContent(listOf(post), onOpen)(this, 0)

/** ISO 时刻按本地时区显示为 yyyy-MM-dd HH:mm；不是 ISO 时刻时截取前 16 位。 */
internal fun fmtDate(iso: String): String =
    runCatching { DATE_FMT.format(Instant.parse(iso)) }.getOrElse { iso.replace("T", " ").take(16) }

/** 邀请码有效期文本；null 或空（旧码）时为 null。 */
internal fun fmtInviteExpiry(expiresAt: String?): String? =
    expiresAt?.takeIf { it.isNotBlank() }?.let { fmtDate(it) }

/** 过期时间早于现在即过期；null 或无法解析时按未过期处理。 */
internal fun isInviteExpired(expiresAt: String?): Boolean {
    // Null or blank is treated as an old code with no expiry and never counts as expired.
    val iso = expiresAt?.takeIf { it.isNotBlank() } ?: return false
    // Instant.parse requires a zone designator, so a bare local date-time fails here and counts as
    // not expired, while fmtDate shows the same value through its fallback as its first 16
    // characters with T replaced by a space.
    return runCatching { Instant.parse(iso).isBefore(Instant.now()) }.getOrDefault(false)
}

/**
 * Reads one post and hands every change to the caller: reactions, comments, edits, polishing,
 * deletion, reporting and summary requests are callbacks, and the counts and flags shown come from
 * parameters rather than local state. Owner actions appear only for isOwner, and the comment input
 * appears only for posts whose reviewStatus is "approved".
 */
@Composable
fun PostReaderScreen(
    post: PostOut,
    onBack: () -> Unit,
    isOwner: Boolean = false,
    onSaveEdit: (String, (Boolean) -> Unit) -> Unit = { _, _ -> },
    onAiPolish: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    canReport: Boolean = false,
    onReport: (String) -> Unit = {},
    liked: Boolean = false,
    likeCount: Int = 0,
    favorited: Boolean = false,
    favoriteCount: Int = 0,
    commentCount: Int = 0,
    following: Boolean = false,
    showFollow: Boolean = false,
    onToggleLike: () -> Unit = {},
    onToggleFavorite: () -> Unit = {},
    onToggleFollow: () -> Unit = {},
    comments: List<CommentOut> = emptyList(),
    commentsLoading: Boolean = false,
    hasMoreComments: Boolean = false,
    sendingComment: Boolean = false,
    commentsError: String? = null,
    onLoadMoreComments: () -> Unit = {},
    onSendComment: (String) -> Unit = {},
    onCommentClick: (CommentOut) -> Unit = {},
    aiSummary: AiSummaryOut? = null,
    aiSummaryLoading: Boolean = false,
    aiSummaryError: String? = null,
    onRequestAiSummary: () -> Unit = {},
    onDismissAiSummary: () -> Unit = {},
    canPin: Boolean = false,
    onTogglePin: () -> Unit = {},
    onDeleteComment: (CommentOut) -> Unit = {},
) {
    // Controls the summary dialog independently of aiSummary, so the dialog can be open while the
    // summary is still loading or has failed.
    var showSummary by remember { mutableStateOf(false) }
    // Captured here because the copy button's click handler runs outside composition and cannot
    // read LocalContext.
    val context = LocalContext.current
    // The comment draft starts empty again whenever another post is opened.
    var draft by remember(post.messageId) { mutableStateOf("") }
    // Drives both the status line and the comment bar. A value outside the four listed statuses
    // shows the published label at the top but, not being "approved", still gets the
    // closed-comments bar with its generic text.
    val reviewStatus = post.reviewStatus
    // Passed as a MutableState to the edit button helpers so they can close the dialog after
    // saving.
    val editOpen = remember { mutableStateOf(false) }
    var showEdit by editOpen
    // Passed to the AI polish button helpers for the same reason, to close the dialog from inside
    // them.
    val aiOpen = remember { mutableStateOf(false) }
    var showPolish by aiOpen
    var showDelete by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A text arrow is used here instead of the icon used on the post list screen.
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) { LText("←") }
            // A blank channel name falls back to a generic reading title.
            LText(
                post.channelName.ifBlank { "阅读" },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Opens the dialog before requesting, so the loading state is visible while the
            // request runs.
            TextButton(
                onClick = {
                    showSummary = true
                    onRequestAiSummary()
                },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { LText("AI 摘要") }
            // Edit, polish and delete are offered only to the owner.
            if (isOwner) {
                TextButton(
                    onClick = { showEdit = true },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) { LText("编辑") }
                TextButton(
                    onClick = { showPolish = true },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) { LText("AI 润色") }
                TextButton(
                    onClick = { showDelete = true },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) { LText("删除") }
            }
            if (canReport) {
                TextButton(
                    onClick = { showReport = true },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) { LText("举报") }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        val statusLabel = when (reviewStatus) {
            "pending" -> "⏳ 审核中"
            "rejected" -> "✕ 未通过"
            "withdrawn" -> "↩ 已撤回"
            else -> "✓ 已发布"
        }
        val statusColor = when (reviewStatus) {
            "pending" -> Color(0xFFF0A94A)
            "rejected" -> MaterialTheme.colorScheme.error
            "withdrawn" -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> Color(0xFF34D399)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LText(statusLabel, color = statusColor, fontSize = 11.5.sp)
        }

        // weight(1f) lets the list take the remaining height so the comment bar below stays pinned
        // to the bottom.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = rememberLazyListState(),
        ) {
            item {
                LText(
                    post.body,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    fontSize = 15.sp,
                )
            }
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The like and favorite labels show the counts passed in; this screen does not
                    // update them itself, so a tap shows no change until the caller passes new
                    // values.
                    TextButton(onClick = onToggleLike) { PostReaderLikeLabel(liked, likeCount) }
                    TextButton(onClick = onToggleFavorite) { PostReaderFavoriteLabel(favorited, favoriteCount) }
                    // The pin label reads post.pinned, so the shown state changes only when a new
                    // post value arrives.
                    if (canPin) {
                        TextButton(onClick = onTogglePin) { PostReaderPinnedLabel(post.pinned) }
                    }
                    if (showFollow) {
                        TextButton(onClick = onToggleFollow) { LText(if (following) "已关注" else "关注") }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            }
            // The heading uses commentCount from the caller, not comments.size, so it can exceed
            // the number of comments loaded so far.
            item {
                LText(
                    "评论 $commentCount",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // The comment error is shown as its own list item above the comments, not instead of
            // them.
            if (commentsError != null) {
                item {
                    LText(
                        commentsError,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.5.sp,
                    )
                }
            }
            // Comments are not given keys, so items are tracked by position. A tap anywhere on the
            // row calls onCommentClick, and CommentItem receives a separate delete action bound to
            // the same comment.
            items(comments) { comment ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onCommentClick(comment) },
                ) {
                    CommentItem(comment) { onDeleteComment(comment) }
                }
            }
            // Loading takes precedence, so the load-more button is hidden while a page is being
            // fetched and cannot start a second request.
            if (commentsLoading) {
                item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            } else if (hasMoreComments) {
                item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        TextButton(onClick = onLoadMoreComments) { LText("加载更多评论") }
                    }
                }
            }
        }

        // Only the exact status "approved" opens the comment input; every other value, including
        // an unknown one, shows the closed bar.
        if (reviewStatus != "approved") {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val closedLabel = when (reviewStatus) {
                    "pending" -> "审核中，暂不开放评论"
                    "rejected" -> "未通过，暂不开放评论"
                    "withdrawn" -> "已撤回，暂不开放评论"
                    else -> "暂不开放评论"
                }
                LText(closedLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            }
        } else {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is cut to 1000 characters on each change, so a longer paste keeps only its
                // first 1000.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(1000) },
                    modifier = Modifier.weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                    placeholder = { LText("评论回复") },
                    maxLines = 4,
                    shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.width(4.dp))
                // Sending needs non-blank text and no send already in progress.
                val canSend = draft.isNotBlank() && !sendingComment
                // The trimmed text is handed off and the draft cleared at once; this screen gets
                // no result back from onSendComment.
                IconButton(
                    onClick = {
                        onSendComment(draft.trim())
                        draft = ""
                    },
                    modifier = Modifier.size(44.dp),
                    enabled = canSend,
                ) {
                    // The helper returns a composable that is invoked immediately; it receives
                    // both flags so the icon can reflect sending and disabled states.
                    PostReaderSendButtonContent(sendingComment, canSend)()
                }
            }
        }
    }

    // The edit text is remembered inside the if, so it is seeded from post.body each time the
    // dialog opens. While saving is true, outside taps cannot dismiss; the helpers receive saving
    // and editOpen to run onSaveEdit and close.
    if (showEdit) {
        val editText = remember { mutableStateOf(post.body) }
        val saving = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!saving.value) showEdit = false },
            confirmButton = { PostReaderEditButtonContent(onSaveEdit, editText, saving, editOpen)() },
            dismissButton = { PostReaderCancelButtonContent(saving, editOpen)() },
            title = { LText("编辑") },
            text = { PostReaderEditorField(editText)() },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    if (showPolish) {
        // Also remembered inside the if, so each opening starts again from the default
        // instruction.
        val instruction = remember { mutableStateOf("整理成更清晰的要点，保留全部事实") }
        AlertDialog(
            onDismissRequest = { showPolish = false },
            confirmButton = { PostReaderAiOrganizeButtonContent(onAiPolish, instruction, aiOpen)() },
            dismissButton = { PostReaderAiCancelButtonContent(aiOpen)() },
            title = { LText("AI 润色") },
            text = {
                OutlinedTextField(
                    value = instruction.value,
                    onValueChange = { instruction.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    // Confirm closes the dialog before calling onDelete; cancelling or dismissing never calls it.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDelete = false
                        onDelete()
                    },
                ) { LText("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { LText("取消") }
            },
            title = { LText("删除") },
            text = { LText("删除后无法恢复。") },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    if (showReport) {
        // The reason is reset on each opening; confirm is disabled while it is blank and sends it
        // trimmed.
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReport = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onReport(reason.trim())
                        showReport = false
                    },
                    enabled = reason.isNotBlank(),
                ) { LText("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showReport = false }) { LText("取消") }
            },
            title = { LText("举报") },
            text = {
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    if (showSummary) {
        // Each summary field falls back to the nested guide when it is missing or blank.
        val guide = aiSummary?.guide
        // For a present but blank title the guide's title is used; when aiSummary is null the
        // guide is null too and the title is empty.
        val summaryTitle = aiSummary?.title?.ifBlank { guide?.title.orEmpty() } ?: guide?.title.orEmpty()
        // An empty points list falls back to the guide's points, and missing both gives an empty
        // list.
        val summaryPoints = aiSummary?.points?.takeIf { it.isNotEmpty() } ?: guide?.points.orEmpty()
        val audience = aiSummary?.audience?.ifBlank { guide?.audience.orEmpty() } ?: guide?.audience.orEmpty()
        val conclusion = aiSummary?.conclusion?.ifBlank { guide?.conclusion.orEmpty() } ?: guide?.conclusion.orEmpty()
        // A blank summary becomes null so it is skipped in the copy text and passed as absent to
        // GuideContent.
        val summaryText = aiSummary?.summary?.takeIf { it.isNotBlank() }
        // Lines are joined in the order title, summary, points prefixed with "· ", audience,
        // conclusion, with empty parts left out. For title "T", no summary and points "a" and "b",
        // the copy text is "T", "· a", "· b" on three lines, and the final trim drops the trailing
        // newline.
        val copyText = buildString {
            if (summaryTitle.isNotBlank()) appendLine(summaryTitle)
            if (summaryText != null) appendLine(summaryText)
            summaryPoints.forEach { appendLine("· $it") }
            if (audience.isNotBlank()) appendLine("适合谁：$audience")
            if (conclusion.isNotBlank()) appendLine("结论：$conclusion")
        }.trim()
        // Any way of closing also calls onDismissAiSummary, so the caller can drop its summary
        // state.
        AlertDialog(
            onDismissRequest = {
                showSummary = false
                onDismissAiSummary()
            },
            confirmButton = {
                Row {
                    // Regenerate re-requests while the dialog stays open and is disabled during
                    // loading to avoid overlapping requests.
                    TextButton(onClick = onRequestAiSummary, enabled = !aiSummaryLoading) { LText("重新生成") }
                    // Copy is disabled while loading or when there is nothing to copy; the clip is
                    // stored as plain text with a fixed label.
                    TextButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("AI summary", copyText))
                        },
                        enabled = copyText.isNotBlank() && !aiSummaryLoading,
                    ) { LText("复制") }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showSummary = false
                        onDismissAiSummary()
                    },
                ) { LText("关闭") }
            },
            title = { LText("AI 摘要") },
            text = { GuideContent(aiSummaryLoading, aiSummaryError, aiSummary, summaryTitle, summaryText, summaryPoints, audience, conclusion) },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * The name is used only for group channels; other kinds show their kind label and ignore it.
 */
@Composable
private fun ChannelKindBadge(kind: String, subscribed: Boolean, name: String = "") {
    val tint = channelTint(kind)
    // 群频道在“群频道”标签旁直接显示群名，超过 12 字截断。
    val shownName = if (name.length > 12) name.take(12) + "…" else name
    // A group channel with a blank name falls back to the plain kind label from channelKindLabel.
    val label = if (kind == "group" && name.isNotBlank()) "群频道 · $shownName" else channelKindLabel(kind)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(tint.copy(alpha = 0.18f))
                .padding(horizontal = 6.dp, vertical = 1.5.dp)
        ) {
            // One line with ellipsis, so a long label cannot widen the badge past the row.
            LText(label, color = tint, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The subscription marker follows the badge only for subscribed channels.
        if (subscribed) {
            Spacer(Modifier.width(4.dp))
            LText(
                "我的",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 9.5.sp,
            )
        }
    }
}

/** 频道类型标签颜色；未知类型用公开频道的颜色。 */
internal fun channelTint(kind: String): Color = when (kind) {
    "group" -> Color(0xFF34D399)
    "invite" -> Color(0xFFF0A94A)
    "friends" -> Color(0xFFB48CFF)
    "private" -> Color(0xFF9AA4B2)
    else -> Color(0xFF3EE6FF)
}

/** 频道类型名；未知类型按公开频道显示。 */
internal fun channelKindLabel(kind: String): String = when (kind) {
    "group" -> "群频道"
    "invite" -> "邀请频道"
    "friends" -> "好友频道"
    "private" -> "私密频道"
    else -> "公开频道"
}

/** 频道列表行：类型标签、频道名、简介、帖数与最近发帖时间，右侧置顶按钮（onSelect）。 */
@Composable
private fun CommunityChannelRow(ch: ChannelOut, onOpen: (ChannelOut) -> Unit, onSelect: (ChannelOut) -> Unit) {
    // The row click goes through OpenChannelAction built from onOpen and this channel; the pin
    // button at the end has its own click, so tapping it does not also open the channel.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = OpenChannelAction(onOpen, ch))
            .padding(start = 18.dp, end = 6.dp, top = 11.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // parentName is passed as the badge name, so it is shown only for group channels.
            ChannelKindBadge(ch.kind, ch.subscribed, ch.parentName)
            Text(ch.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Topics that are null or blank are left out rather than shown as an empty line.
            if (!ch.topic.isNullOrBlank()) {
                Text(ch.topic, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // A missing or blank last post time leaves the date off: a channel with postCount 3
            // and no lastPostAt shows "3 篇" alone.
            val last = ch.lastPostAt?.takeIf { it.isNotBlank() }?.let { fmtDate(it) }
            LText(
                "${ch.postCount} 篇" + if (last != null) " · $last" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 10.5.sp,
            )
        }
        // Pinning goes through TogglePinAction with onSelect; the icon reads the channel to draw
        // its state.
        IconButton(onClick = TogglePinAction(onSelect, ch), modifier = Modifier.size(40.dp)) { PinIcon(ch) }
    }
    // The divider is drawn inside each row, so it follows every channel, including the last.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}

/** 阅读页对话框按钮的固定文案。 */
internal object CommunityScreensLabels {
    /**
     * Typed as RowScope extensions so they can be passed directly as content of Material buttons,
     * which compose their content in a RowScope.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { LText("取消") }
    val startOrganizeLabel: @Composable RowScope.() -> Unit = { LText("开始整理") }
    val aiCancelLabel: @Composable RowScope.() -> Unit = { LText("取消") }
}
