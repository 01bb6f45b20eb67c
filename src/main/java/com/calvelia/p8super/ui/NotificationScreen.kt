/*
 * Renders a notification inbox entirely from caller-supplied state; it has no state of its own,
 * and every action (back, refresh, mark all read, open an entry, load more) goes back out through
 * a callback. NotificationScreen chooses one of four bodies from loading, error and whether the
 * list is empty, and hands a non-empty list to a LazyColumn that draws each entry with
 * NotificationRow. NotificationRow picks an icon from the entry's kind, marks unread entries, and
 * shows the creation time through fmtNotifTime, which returns an empty string when the timestamp
 * does not parse.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.NotificationOut
import com.calvelia.p8super.i18n.LText

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 通知收件箱：按类型显示图标，支持刷新、全部已读和分页加载。 */
@Composable
fun NotificationScreen(
    notifications: List<NotificationOut>,
    unreadCount: Int,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (NotificationOut) -> Unit,
    onReadAll: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = MaterialTheme.colorScheme.primary)
            }
            // The count appears only when it is positive, so an unreadCount of 3 gives "通知 · 3
            // 未读", while 0 or a negative value gives the plain title.
            val title = if (unreadCount > 0) "通知 · $unreadCount 未读" else "通知"
            // weight(1f) gives the title all the width the buttons leave free, which pushes the
            // buttons to the right edge.
            LText(title, modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onRefresh) { LText("刷新", color = MaterialTheme.colorScheme.primary) }
            // The mark-all-read button is hidden when nothing is unread, so this screen never
            // calls onReadAll with zero unread.
            if (unreadCount > 0) {
                TextButton(onClick = onReadAll) { LText("全部已读", color = MaterialTheme.colorScheme.primary) }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        // The first matching branch wins. The spinner and the full-screen error appear only while
        // the list is empty. Once entries exist, loading and errors are shown inside the list, so
        // the entries already loaded stay visible.
        when {
            loading && notifications.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                }

            error != null && notifications.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LText("加载通知失败", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        Spacer(Modifier.height(4.dp))
                        LText(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                        // Retry reuses onRefresh; there is no separate retry callback.
                        TextButton(onClick = onRefresh) { LText("重试", color = MaterialTheme.colorScheme.primary) }
                    }
                }

            // This branch is reached only when the list is empty, an empty list is not loading,
            // and there is no error.
            notifications.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LText("还没有通知", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }

            else ->
                LazyColumn(Modifier.fillMaxSize()) {
                    // With entries present, an error from a later page becomes a banner at the top
                    // of the list.
                    if (error != null) {
                        item(key = "notif_err") {
                            LText(
                                "加载更多失败：$error",
                                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Keys are the notification ids, so ids must be unique and must not equal the
                    // fixed string keys used below. LazyColumn throws on duplicate keys.
                    items(
                        count = notifications.size,
                        key = { notifications[it].id },
                    ) { i ->
                        val n = notifications[i]
                        // The lambda captures this entry, so onOpen receives the row that was
                        // tapped even after the list is reloaded.
                        NotificationRow(n) { onOpen(n) }
                    }
                    // The footer is clickable only while not loading. This keeps it from
                    // requesting another page while one is already loading.
                    if (hasMore) {
                        item(key = "notif_more") {
                            Box(
                                Modifier.fillMaxWidth().padding(vertical = 10.dp).clickable(enabled = !loading) { onLoadMore() },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (loading) LText("加载中…", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                                else LText("加载更多", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                            }
                        }
                    }
                    // The trailing spacer keeps the last row or footer clear of the bottom edge.
                    item(key = "notif_space") { Spacer(Modifier.height(24.dp)) }
                }
        }
    }
}

/**
 * Draws one entry as an icon tile, a title line with an unread dot and a timestamp, and an
 * optional body preview, followed by a thin divider. The whole row calls onClick.
 */
@Composable
private fun NotificationRow(n: NotificationOut, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Read entries get a faint neutral tile and unread entries a primary tint. Together with
        // the dot and the bold title, this marks read state three ways.
        val avatarBg = if (n.read) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
        else MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
        // Each check is a case-insensitive substring match and the first match wins, so the order
        // decides the icon. A kind such as "post_invite" shows 📄, not 👥; "mail" comes before "ai",
        // which it contains.
        val glyph = when {
            n.kind.contains("post", true) || n.kind.contains("article", true) || n.kind.contains("comment", true) -> "📄"
            n.kind.contains("invite", true) -> "👥"
            n.kind.contains("channel", true) -> "📣"
            n.kind.contains("mail", true) -> "✉️"
            n.kind.contains("ai", true) -> "🤖"
            else -> "🔔"
        }
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(avatarBg),
            contentAlignment = Alignment.Center,
        ) { LText(glyph, fontSize = 16.sp) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The unread dot and its spacer are left out entirely for read entries, so their
                // titles start further left.
                if (!n.read) {
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error))
                    Spacer(Modifier.width(6.dp))
                }
                // A blank title falls back to "通知", so a row never shows an empty headline.
                Text(
                    n.title.ifBlank { "通知" },
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp,
                    fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The weighted title pushes the timestamp to the right edge and truncates first
                // when space runs out.
                Spacer(Modifier.width(6.dp))
                // Because this text has no weight, it keeps its full width, and only the title is
                // shortened.
                LText(fmtNotifTime(n.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f), fontSize = 9.5.sp)
            }
            if (n.body.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                // Newlines become spaces so the preview flows as one paragraph; "a\nb" shows as "a
                // b". Only "\n" is replaced, so any "\r" is left in place. The text is cut to 200
                // characters before the 3-line ellipsis is applied.
                Text(n.body.replace("\n", " ").take(200), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, maxLines = 3, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // The divider sits outside the padded Row, so it spans the full width beneath each entry.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
}

/**
 * The zone is read once, when this value is first initialized, so later changes to the device zone
 * are not reflected. The pattern shows month, day and 24-hour time with no year.
 */
private val NOTIF_TIME_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    .withZone(ZoneId.systemDefault())
/**
 * Instant.parse accepts only ISO-8601 instants that carry an offset or "Z". Any parse failure is
 * caught, and the row then shows no time instead of crashing.
 */
private fun fmtNotifTime(iso: String): String = runCatching {
    NOTIF_TIME_FMT.format(Instant.parse(iso))
}.getOrDefault("")
