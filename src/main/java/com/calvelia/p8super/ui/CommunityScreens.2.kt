package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.i18n.LText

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
    onSubscribe: () -> Unit = {}
) {
    // Dialog visibility, busy flag and draft belong to this composable only. They are reset if it
    // leaves composition.
    var showCreateDialog by remember { mutableStateOf(false) }
    var createBusy by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    /** 邀请码弹窗。 */
    var showInviteDialog by remember { mutableStateOf(false) }

    // safeDrawingPadding keeps the header and list clear of system bars, cutouts and the keyboard.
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
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) { BackIcon() }
            // The weight lets the channel name shrink and ellipsize, so the action buttons keep
            // their space.
            LText(
                channelName,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (canInvite) TextButton(onClick = onInvite, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                InviteLabel()
            }
            TextButton(onClick = onNoticeClick, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { NoticeLabel() }
            if (canPost) {
                TextButton(onClick = onCreatePost, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { CreateLabel() }
                // The header has two creation paths. onCreatePost is left to the caller, while
                // this button opens the local text-post dialog that submits through onCreate.
                TextButton(onClick = { showCreateDialog = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                    PostLabel()
                }
            }
            // This header entry is controlled separately from canInvite. It opens the invite
            // dialog, not the inline invite area.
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
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LText("频道订阅", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                // The weighted spacer pushes the subscribe button to the trailing edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onSubscribe, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                    SubscribeLabel(highlight)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
        }

        /**
         * 邀请区：尚未生成邀请码时显示生成入口；已有邀请码时显示邀请码、有效期及复制 / 重置 / 重新生成操作。
         */
        if (canInvite && inviteCode == null) {
            // The whole tinted row and the trailing button both call onGenerateInvite. Either tap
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
                // The weighted column takes the spare width, keeping the generate button at the
                // end.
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
            val expires = fmtInviteExpiry(inviteExpiresAt)
            // The message below checks expired before expires. An expired code therefore always
            // shows the expired text and error colour, even when an expiry time is also known. The
            // "unknown (old code)" text appears only when neither applies.
            val expired = isInviteExpired(inviteExpiresAt)

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // Tapping the code copies it only while it is not expired. For an expired code,
                // regenerate is the only action left.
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
                    // Copy and reset are hidden once the code has expired. Regenerate below stays
                    // visible in every state, so a fresh code can always be requested.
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
        if (notice != null) {
            /** 最新公告行。 */
            LText(
                text = notice,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp
            )
        }
        // The error appears above the list without replacing it, so previously loaded posts remain
        // visible.
        if (error != null) {
            LText(
                error,
                Modifier.fillMaxWidth().padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.5.sp
            )
        }

        // fillMaxSize here takes only the height left after the header, subscribe, invite, notice
        // and error rows above it.
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys come from messageId and must be unique within posts. LazyColumn rejects
            // duplicate keys. Stable keys keep each row's state attached to its post when pages
            // are appended or the list is refreshed.
            items(posts, key = { it.messageId }) { post ->
                PostItem(post, onOpen)
            }
            // The footer is added only while more pages may exist. isLoadingMore is passed through
            // so the footer can reflect an in-flight load.
            if (canLoadMore) {
                item { LoadMoreFooter(isLoadingMore, onLoadMore) }
            }
        }
    }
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
                            // onCreate must call its callback exactly once, whether it succeeds or
                            // fails. Until it does, createBusy stays true, so the dialog cannot be
                            // dismissed or cancelled and the button stays disabled. On failure the
                            // dialog stays open with the draft intact, so the user can retry.
                            if (ok) showCreateDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = if (createBusy) 0.38f else 1f),
                        contentColor = MaterialTheme.colorScheme.contentColorFor(MaterialTheme.colorScheme.primary)
                    )
                ) {
                    // The label switches to a progress word while busy, because the button is also
                    // disabled then and would otherwise look inert.
                    if (createBusy) Text("发布中") else CreateLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }, enabled = !createBusy) {
                    DefaultCancelLabel()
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
                    // The input below grows from 4 to 7 lines within 120–200 dp. Longer text
                    // scrolls inside the field rather than stretching the dialog.
                    LText(
                        "写下内容后，Super Life 会关闭弹窗并在频道列表顶部显示发布进度",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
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

    // Confirm closes the dialog before calling onConfirmInvite. The dialog is gone whatever the
    // callback then does.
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
                    DefaultCancelLabel()
                }
            },
            title = { LText("邀请码", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = {
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
