/*
 * Draws a favorites list in Compose from state the caller passes in (posts, loading flag, error
 * text) and keeps none of its own; every user action leaves through the callbacks. FavoritesScreen
 * draws a fixed top bar, then picks one body layout by the order of its `when` branches. Each post
 * becomes a FavoriteRow keyed by messageId. Each row shows a short local time from
 * fmtFavoriteTime, which shares the single FAV_TIME_FMT formatter, and a failed parse shows as
 * empty text.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.FavoritePostOut
import com.calvelia.p8super.i18n.LText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/*
 * [收藏] 页面 —— 用户的收藏列表。
 *
 * 时间展示优先使用 favoritedAt，缺失时回退到 createdAt。
 *
 * 交互:
 *   - 整卡点击 → onOpen
 *   - 卡片右上「✕」→ onRemove（取消收藏）
 */

/**
 * 收藏时间展示格式 —— 例如 "08-16 14:23"。
 *   `withZone(ZoneId.systemDefault())` 把 ISO-8601 时刻换算到本地时区。
 */
private val FAV_TIME_FMT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * Stateless screen: the caller owns the list and its refresh. onRemove defaults to a no-op, so the
 * ✕ on each row does nothing unless a handler is supplied.
 */
@Composable
internal fun FavoritesScreen(
    posts: List<FavoritePostOut>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (FavoritePostOut) -> Unit,
    onRemove: (FavoritePostOut) -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cs.background)
            .safeDrawingPadding(),
    ) {
        // ── 顶部栏：返回 · 标题 + 篇数 · 刷新
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回")
            }
            LText(
                text = "我的收藏",
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface,
                modifier = Modifier.weight(1f),
            )
            // The count is hidden for an empty list, so the bar never reads "0 篇"; with 3 posts it
            // shows "3 篇".
            if (posts.isNotEmpty()) {
                LText(
                    text = "${posts.size} 篇",
                    fontSize = 11.sp, color = cs.onSurfaceVariant,
                )
            }
            // Refresh stays tappable in every state, including while loading, and each tap calls
            // onRefresh again.
            TextButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                LText("刷新", fontSize = 12.sp, color = cs.primary, fontWeight = FontWeight.Medium)
            }
        }
        HorizontalDivider(color = cs.outline.copy(alpha = 0.2f))

        // Branch order decides what shows. The spinner and the full-screen error appear only while
        // the list is empty. With loading=true and an error on an empty list, the spinner wins.
        // With loading=true and 3 posts, the else branch runs, the old rows stay and no spinner is
        // drawn.
        when {
            loading && posts.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                }
            }
            error != null && posts.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LText("加载收藏失败", fontSize = 13.sp, color = cs.error)
                        Spacer(Modifier.height(4.dp))
                        // `error` is smart-cast to non-null here because this branch is only
                        // reached when `error != null`.
                        LText(error, fontSize = 11.5.sp, color = cs.onSurfaceVariant)
                        // Retry uses the same onRefresh as the top bar, with no separate retry
                        // path.
                        TextButton(onClick = onRefresh) { LText("重试", fontSize = 12.sp, color = cs.primary) }
                    }
                }
            }
            posts.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LText("还没有收藏的文章", fontSize = 13.sp, color = cs.onSurfaceVariant)
                        Spacer(Modifier.height(4.dp))
                        LText("在频道文章里点 ☆ 收藏后，会出现在这里", fontSize = 11.sp, color = cs.onSurfaceVariant)
                    }
                }
            }
            else -> {
                LazyColumn(Modifier.fillMaxSize()) {
                    // When posts exist, an error is shown as a one-line banner above the rows, so
                    // stale results remain visible.
                    if (error != null) {
                        item(key = "fav_err") {
                            LText(error, Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp)
                        }
                    }
                    // Lazy list keys must be unique, so two posts with the same messageId would
                    // make the list fail. Stable keys keep each row's position and state across
                    // refreshes.
                    items(posts, key = { it.messageId }) { p ->
                        FavoriteRow(p, onOpen = { onOpen(p) }, onRemove = { onRemove(p) })
                    }
                    // The trailing 40dp gap stops the last row from sitting flush against the
                    // bottom edge.
                    item(key = "fav_space") { Spacer(Modifier.height(40.dp)) }
                }
            }
        }
    }
}

/** 收藏列表单行 —— 频道头 + [收藏时间] + ✕ + 标题 + 摘要(灰) + 点赞/评论数 */
@Composable
private fun FavoriteRow(post: FavoritePostOut, onOpen: () -> Unit, onRemove: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The whole card opens the post. The ✕ IconButton inside handles its own click, so removing
    // does not also trigger onOpen.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // 头行：收藏星标 + 频道名 + 收藏时间（右靠）
        Row(verticalAlignment = Alignment.CenterVertically) {
            LText("⭐", fontSize = 11.sp)
            Spacer(Modifier.width(5.dp))
            // A blank channel name shows "频道". With fill=false the name shares leftover width with
            // the spacer below, so a long name is capped and ellipsized instead of pushing the
            // time and ✕ off the row.
            LText(
                text = post.channelName.ifBlank { "频道" },
                fontSize = 11.sp, color = cs.primary,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.weight(1f))
            // 收藏时间（缺失时回退到发帖时间 createdAt）
            val timeStr = post.favoritedAt.ifBlank { post.createdAt }
            LText(
                text = fmtFavoriteTime(timeStr),
                fontSize = 9.5.sp, color = cs.onSurfaceVariant.copy(alpha = 0.75f),
            )
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, contentDescription = "取消收藏",
                    tint = cs.onSurfaceVariant, modifier = Modifier.size(16.dp))
            }
        }
        Spacer(Modifier.height(5.dp))
        // 标题最多两行；为空时取摘要前 30 字
        val title = post.title.ifBlank { post.summary.take(30) }
        Text(
            text = title,
            fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp,
            color = cs.onSurface,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // 摘要 2 行预览
        val preview = post.summary.replace("\n", " ").trim()
        if (preview.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            LText(
                text = preview.take(160),
                fontSize = 12.sp, color = cs.onSurfaceVariant, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // 互动小计(只读)
        if (post.likeCount > 0 || post.commentCount > 0) {
            Spacer(Modifier.height(5.dp))
            // Only positive counts are kept. For likeCount=3 and commentCount=0 the text is "♥ 3";
            // for 3 and 5 it is "♥ 3   💬 5", joined by three spaces.
            val bits = listOfNotNull(
                if (post.likeCount > 0) "♥ ${post.likeCount}" else null,
                if (post.commentCount > 0) "💬 ${post.commentCount}" else null,
            )
            LText(bits.joinToString("   "), fontSize = 10.sp, color = cs.onSurfaceVariant.copy(alpha = 0.8f))
        }
    }
    // The divider sits outside the padded, clickable Column, so it spans the full width and is not
    // part of the tap target.
    HorizontalDivider(color = cs.outline.copy(alpha = 0.1f))
}

/** 把 ISO-8601 收藏时间渲染成短文本 "MM-dd HH:mm";解析失败回退空串（让 UI 自然忽略）。 */
private fun fmtFavoriteTime(iso: String): String =
    runCatching { FAV_TIME_FMT.format(Instant.parse(iso)) }
        .getOrElse { "" }
