package com.calvelia.p8super.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.i18n.LText

/**
 * Stateless reader for one post. Counts, comments, summary and the outcome of each action come in
 * as parameters, and every user action is handed back through a callback. The comment box appears
 * only when reviewStatus is exactly "approved".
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
) {
    // These dialog flags use a plain remember, not one keyed to post.messageId, so unlike the
    // draft they survive a switch to another post.
    var showSummary by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The comment draft starts empty again whenever another post is opened.
    var draft by remember(post.messageId) { mutableStateOf("") }
    // The badge below treats any value other than the three listed as published. The composer,
    // however, opens only for "approved", so an unrecognized status shows "✓ 已发布" while comments
    // stay closed.
    val reviewStatus = post.reviewStatus
    var showEdit by remember { mutableStateOf(false) }
    var showPolish by remember { mutableStateOf(false) }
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
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) { LText("←") }
            LText(
                post.channelName.ifBlank { "阅读" },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The dialog is opened before the request is made, so its loading branch is what the
            // user sees first.
            TextButton(
                onClick = {
                    showSummary = true
                    onRequestAiSummary()
                },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { LText("AI 摘要") }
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

        // Keep this when and the colour when below in step: both key on the same three status
        // strings.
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

        // The scroll state is not keyed to the post, unlike the draft.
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
                    // Counts and toggled state come from the caller; these buttons only report the
                    // tap and never update anything locally.
                    TextButton(onClick = onToggleLike) { LText("${if (liked) "♥" else "♡"} $likeCount") }
                    TextButton(onClick = onToggleFavorite) { LText("${if (favorited) "★" else "☆"} $favoriteCount") }
                    if (showFollow) {
                        TextButton(onClick = onToggleFollow) { LText(if (following) "已关注" else "关注") }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            }
            item {
                LText(
                    "评论 $commentCount",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // An error is shown above whatever comments are already loaded, not instead of them.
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
            items(comments) { comment ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onCommentClick(comment) }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    LText(comment.authorName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                    LText(comment.body, fontSize = 13.5.sp)
                }
            }
            // While a page is loading, the spinner replaces the load-more button, so a second page
            // request cannot be started from here until the first finishes.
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

        // Any status other than "approved", including one not listed, replaces the composer with a
        // closed notice.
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
                // A whitespace-only draft cannot be sent, and sending is disabled while a previous
                // comment is still in flight.
                val canSend = draft.isNotBlank() && !sendingComment
                // The draft is sent trimmed and cleared at once; the result of onSendComment is
                // not awaited, and nothing restores the text afterwards.
                IconButton(
                    onClick = {
                        onSendComment(draft.trim())
                        draft = ""
                    },
                    modifier = Modifier.size(44.dp),
                    enabled = canSend,
                ) {
                    if (sendingComment) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        LText(
                            "➤",
                            color = if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    // editText and saving are remembered inside this branch, so each opening starts again from
    // post.body. While saving, both outside taps and Cancel are ignored until the caller reports
    // back.
    if (showEdit) {
        var editText by remember { mutableStateOf(post.body) }
        var saving by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!saving) showEdit = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        saving = true
                        onSaveEdit(editText) { ok ->
                            saving = false
                            // On failure the dialog stays open with the edited text, so the user
                            // can retry. The edit is passed untrimmed, unlike comments and
                            // reports.
                            if (ok) showEdit = false
                        }
                    },
                    enabled = !saving && editText.isNotBlank(),
                ) { LText(if (saving) "保存中…" else "保存") }
            },
            dismissButton = {
                TextButton(onClick = { showEdit = false }, enabled = !saving) { LText("取消") }
            },
            title = { LText("编辑") },
            text = {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 4,
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    if (showPolish) {
        // Remembered inside the branch, so any change to the instruction is lost and the default
        // returns each time the dialog opens.
        var instruction by remember { mutableStateOf("整理成更清晰的要点，保留全部事实") }
        AlertDialog(
            onDismissRequest = { showPolish = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onAiPolish(instruction)
                        showPolish = false
                    },
                    enabled = instruction.isNotBlank(),
                ) { LText("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showPolish = false }) { LText("取消") }
            },
            title = { LText("AI 润色") },
            text = {
                OutlinedTextField(
                    value = instruction,
                    onValueChange = { instruction = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    // The dialog closes before onDelete runs, so it is gone whichever way the deletion turns out.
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
        // The reason resets to empty on each opening and is sent trimmed. A whitespace-only reason
        // keeps Confirm disabled.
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
        // For example, a title of "" with a guide title of "Intro" gives "Intro". A null aiSummary
        // or a null guide both end in "".
        val summaryTitle = aiSummary?.title?.ifBlank { guide?.title.orEmpty() } ?: guide?.title.orEmpty()
        // Points fall back only when the list is empty; blank entries inside a non-empty list are
        // kept and shown.
        val summaryPoints = aiSummary?.points?.takeIf { it.isNotEmpty() } ?: guide?.points.orEmpty()
        val audience = aiSummary?.audience?.ifBlank { guide?.audience.orEmpty() } ?: guide?.audience.orEmpty()
        val conclusion = aiSummary?.conclusion?.ifBlank { guide?.conclusion.orEmpty() } ?: guide?.conclusion.orEmpty()
        // summary has no guide fallback; a blank value is treated as absent.
        val summaryText = aiSummary?.summary?.takeIf { it.isNotBlank() }
        // This mirrors the order of the rendered Column below; keep the two in step so the copy
        // matches the screen. trim drops the final newline left by appendLine.
        val copyText = buildString {
            if (summaryTitle.isNotBlank()) appendLine(summaryTitle)
            if (summaryText != null) appendLine(summaryText)
            summaryPoints.forEach { appendLine("· $it") }
            if (audience.isNotBlank()) appendLine("适合谁：$audience")
            if (conclusion.isNotBlank()) appendLine("结论：$conclusion")
        }.trim()
        // Tapping outside and pressing Close both hide the dialog and notify the caller through
        // the same two steps.
        AlertDialog(
            onDismissRequest = {
                showSummary = false
                onDismissAiSummary()
            },
            confirmButton = {
                Row {
                    // Regenerating keeps the dialog open and reuses the same request callback as
                    // the top bar. It is disabled while a request is running.
                    TextButton(onClick = onRequestAiSummary, enabled = !aiSummaryLoading) { LText("重新生成") }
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
            text = {
                when {
                    // Loading wins over an error, and an error wins over content, so a previous
                    // summary is hidden while a new one loads or after a failed one.
                    aiSummaryLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        LText("生成中…")
                    }
                    aiSummaryError != null -> LText(aiSummaryError, color = MaterialTheme.colorScheme.error)
                    // Any non-null summary falls through to the Column, even when every field is
                    // blank. In that case the body is empty and Copy stays disabled.
                    aiSummary == null -> LText("暂无摘要")
                    else -> Column {
                        if (summaryTitle.isNotBlank()) LText(summaryTitle, fontSize = 15.sp)
                        if (summaryText != null) LText(summaryText)
                        summaryPoints.forEach { LText("· $it") }
                        if (audience.isNotBlank()) LText("适合谁：$audience")
                        if (conclusion.isNotBlank()) LText("结论：$conclusion")
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}
