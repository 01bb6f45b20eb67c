/*
 * Renders a search page with a search bar, a horizontally scrolling row of category tabs with hit
 * counts, and a result body that shows a spinner, an error, a prompt, a no-results note or a lazy
 * list of hits. The screen holds only the query text and the selected tab. The caller receives
 * queries through onSearch and passes back the results, the searching flag and any error as new
 * parameters, which recomposes the screen. Spaces are split by isChannel into groups and channels.
 * Each hit type has its own row composable, and each row passes clicks to the matching open
 * callback.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.SearchPersonHitOut
import com.calvelia.p8super.data.SearchPostHitOut
import com.calvelia.p8super.data.SearchSpaceHitOut
import com.calvelia.p8super.i18n.LText

import kotlinx.coroutines.delay

/**
 * Stateless for results: the five hit lists, searching and error come from the caller and are only
 * read. The caller must pass error as null once a search succeeds, because a non-null error with
 * zero hits takes precedence over the prompt and no-results views.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    messages: List<SearchHitOut>,
    articles: List<SearchPostHitOut>,
    people: List<SearchPersonHitOut>,
    spaces: List<SearchSpaceHitOut>,
    searching: Boolean,
    error: String?,
    // When true, only the ALL and MESSAGES tabs are shown, the other
    // categories are left out of the ALL list, and a hint is shown on top.
    fallbackToMessages: Boolean = false,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onOpenMessage: (SearchHitOut) -> Unit,
    onOpenArticle: (SearchPostHitOut) -> Unit = {},
    onOpenPerson: (SearchPersonHitOut) -> Unit = {},
    onOpenSpace: (SearchSpaceHitOut) -> Unit = {},
) {
    // remember keeps the text across recompositions but not across configuration changes or
    // leaving the screen, because it is not rememberSaveable.
    var query by remember { mutableStateOf("") }
    // Starts on ALL; only the tab buttons change it.
    var tab by remember { mutableStateOf(SearchTab.ALL) }

    // debounce 300ms
    LaunchedEffect(query) {
        // LaunchedEffect is keyed on query, so each keystroke cancels the pending coroutine during
        // the delay. Typing "a", "ab", "abc" less than 300 ms apart therefore sends only "abc". A
        // blank query sends nothing, so clearing the field leaves the last results in the caller's
        // hands.
        if (query.isBlank()) return@LaunchedEffect
        delay(300)
        onSearch(query)
    }

    // Split spaces into groups and channels.
    val groups = remember(spaces) { spaces.filter { !it.isChannel } }
    // Both lists are recomputed only when spaces changes by equality. Every space lands in exactly
    // one of them, so groups.size + channels.size equals spaces.size.
    val channels = remember(spaces) { spaces.filter { it.isChannel } }
    // Drives the ALL tab count, the empty checks and the footer. For example, 3 messages, 0
    // articles, 2 people, 1 group and 1 channel give 7. It counts all categories even in fallback
    // mode, where only messages are listed.
    val totalHits = messages.size + articles.size + people.size + groups.size + channels.size

    // The search field, back button and explicit search button sit in the top bar. The keyboard
    // action and the button send the query at once, without waiting for the debounce.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    SearchBar(
                        modifier = Modifier.fillMaxWidth(),
                        query = query,
                        onQueryChange = { query = it },
                        onSearch = { onSearch(query) },
                        active = false,
                        onActiveChange = { },
                        placeholder = { Text("搜索") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        colors = SearchBarDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    ) {}
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description gives screen readers a label for the back
                        // action.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    TextButton(onClick = { onSearch(query) }) { Text("搜索") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // Tab row with hit counts; scrolls horizontally when it doesn't fit.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count `when` has no else branch, so adding a SearchTab entry fails to
                // compile until a count is given here. Tabs appear in the enum's declaration
                // order.
                SearchTab.entries.forEach { t ->
                    val count = when (t) {
                        SearchTab.ALL -> totalHits
                        SearchTab.MESSAGES -> messages.size
                        SearchTab.ARTICLES -> articles.size
                        SearchTab.PEOPLE -> people.size
                        SearchTab.GROUPS -> groups.size
                        SearchTab.CHANNELS -> channels.size
                    }
                    // In fallback mode only the ALL and MESSAGES tabs are shown.
                    if (!fallbackToMessages || t == SearchTab.ALL || t == SearchTab.MESSAGES) {
                        // Selecting a tab only changes local state. The lists are already loaded,
                        // so no new search is triggered.
                        TextButton(
                            onClick = { tab = t },
                            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 0.dp),
                        ) {
                            // The label gets the tab, its hit count and the currently selected
                            // tab.
                            SearchTabLabel(t, count, tab)
                        }
                    }
                }
            }
            // The divider separates the tab row from the result area below it.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))

            Box(Modifier.fillMaxSize()) {
                // Branch order decides what wins. While searching, the spinner hides any stale
                // results. An error is shown only when there are no hits, so an error alongside
                // old hits still shows the list. A blank query shows the prompt even when lists
                // are non-empty. The no-results note needs a non-blank query.
                when {
                    searching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                    // With error set but totalHits above zero, this branch is skipped and the
                    // existing results stay visible.
                    error != null && totalHits == 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            LText("搜索失败", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            LText(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                            // Retry resends whatever is in the field now, which may differ from
                            // the query that failed.
                            TextButton(onClick = { onSearch(query) }) { Text("重试") }
                        }
                    }
                    // Clearing the field hides existing results here without emptying the caller's
                    // lists.
                    query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        LText(
                            "输入关键词，搜索消息、文章、人和空间",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    // Reached only with a non-blank query, no search in flight and no error shown,
                    // so this means the search really returned nothing.
                    totalHits == 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        LText(
                            "没有找到「$query」",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Fallback mode: hint at the top of the list.
                        if (fallbackToMessages) {
                            // Fixed keys let LazyColumn keep item identity when results change
                            // between searches.
                            item(key = "fallback_hint") {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
                                        )
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                ) {
                                    Text(
                                        "服务器搜索当前只返回消息（不按文章 / 人 / 空间分类），已隐藏空分类。",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 11.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        // The list appears only when totalHits > 0, but the selected tab's own
                        // category may still be empty. The per-tab branches below handle that
                        // case.
                        when (tab) {
                            SearchTab.ALL -> {
                                // ALL previews at most five hits per category with take(5), while
                                // the header shows the full size. With 12 messages, the header
                                // reads 12, five rows appear, and all 12 are on the MESSAGES tab.
                                if (messages.isNotEmpty()) {
                                    item(key = "h_msg") {
                                        SectionHeader("消息", messages.size)
                                    }
                                    // Keys are prefixed per category because LazyColumn requires
                                    // keys unique across the whole list. A message and an article
                                    // both with messageId 42 become "m42" and "a42". Duplicate
                                    // messageIds within one list would make LazyColumn throw.
                                    items(messages.take(5), key = { "m${it.messageId}" }) { m ->
                                        MessageRow(m) { onOpenMessage(m) }
                                    }
                                }
                                // In fallback mode every non-message section is skipped, even when
                                // its list has hits.
                                if (articles.isNotEmpty() && !fallbackToMessages) {
                                    item(key = "h_art") {
                                        SectionHeader("文章", articles.size)
                                    }
                                    items(articles.take(5), key = { "a${it.messageId}" }) { a ->
                                        ArticleRow(a) { onOpenArticle(a) }
                                    }
                                }
                                if (people.isNotEmpty() && !fallbackToMessages) {
                                    item(key = "h_ppl") {
                                        SectionHeader("人", people.size)
                                    }
                                    items(people.take(5), key = { "p${it.accountId}" }) { p ->
                                        PersonRow(p) { onOpenPerson(p) }
                                    }
                                }
                                if (groups.isNotEmpty() && !fallbackToMessages) {
                                    item(key = "h_grp") {
                                        SectionHeader("群", groups.size)
                                    }
                                    // Groups and channels both key on roomId, and the "g" and "c"
                                    // prefixes keep them apart. Since each space is in exactly one
                                    // list, a room never appears twice.
                                    items(groups.take(5), key = { "g${it.roomId}" }) { s ->
                                        SpaceRow(s) { onOpenSpace(s) }
                                    }
                                }
                                if (channels.isNotEmpty() && !fallbackToMessages) {
                                    item(key = "h_chn") {
                                        SectionHeader("频道", channels.size)
                                    }
                                    items(channels.take(5), key = { "c${it.roomId}" }) { s ->
                                        SpaceRow(s) { onOpenSpace(s) }
                                    }
                                }
                                // The footer reports totalHits, not the number of rows shown. With
                                // take(5) previews or fallback mode, it can exceed the visible
                                // rows.
                                item(key = "all_tip") {
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 18.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        LText(
                                            "共 $totalHits 条结果（按相关度排序）",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 11.sp,
                                        )
                                    }
                                }
                            }

                            // MESSAGES has no empty placeholder. With no messages but other hits,
                            // the list holds only the optional hint and the bottom spacer.
                            SearchTab.MESSAGES -> {
                                items(messages, key = { "m${it.messageId}" }) { m ->
                                    MessageRow(m) { onOpenMessage(m) }
                                }
                            }

                            SearchTab.ARTICLES -> {
                                // An empty category shows a guidance row instead of a blank list.
                                // This is needed because other categories can still have hits.
                                if (articles.isEmpty()) {
                                    item(key = "empty_art") {
                                        EmptyRow("还没有命中的文章\n\n点「发文章」写一篇新的，标题里有这个词就能在搜索里找到。")
                                    }
                                } else {
                                    items(articles, key = { "a${it.messageId}" }) { a ->
                                        ArticleRow(a) { onOpenArticle(a) }
                                    }
                                }
                            }

                            SearchTab.PEOPLE -> {
                                if (people.isEmpty()) {
                                    item(key = "empty_ppl") {
                                        EmptyRow("客户端本地搜索好友\n\n点消息列表右上角 ✏ 输入对方 UID / 邮箱即可发起私聊。")
                                    }
                                } else {
                                    items(people, key = { "p${it.accountId}" }) { p ->
                                        PersonRow(p) { onOpenPerson(p) }
                                    }
                                }
                            }

                            SearchTab.GROUPS -> {
                                if (groups.isEmpty()) {
                                    item(key = "empty_grp") {
                                        EmptyRow("还没有命中的群\n\n在消息列表点 ✏ 建群后再来搜索。")
                                    }
                                } else {
                                    items(groups, key = { "g${it.roomId}" }) { s ->
                                        SpaceRow(s) { onOpenSpace(s) }
                                    }
                                }
                            }

                            SearchTab.CHANNELS -> {
                                if (channels.isEmpty()) {
                                    item(key = "empty_chn") {
                                        EmptyRow("还没有命中的频道\n\n在 Web 端空间面板可浏览 / 创建频道。")
                                    }
                                } else {
                                    items(channels, key = { "c${it.roomId}" }) { s ->
                                        SpaceRow(s) { onOpenSpace(s) }
                                    }
                                }
                            }
                        }

                        // Always appended, so the last row is not flush against the bottom edge.
                        item(key = "bottom_space") { Spacer(Modifier.height(28.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Renders "label · count" as a tinted full-width band above each ALL-tab section.
 */
@Composable
internal fun SectionHeader(label: String, count: Int) {
    Text(
        "$label · $count",
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f))
            .padding(horizontal = 16.dp, vertical = 7.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Centered, padded text for a category tab that has no hits. Newlines in the message give it
 * separate paragraphs.
 */
@Composable
private fun EmptyRow(message: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 30.dp),
        contentAlignment = Alignment.Center,
    ) {
        LText(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/**
 * A 0.5 dp tinted box used as the bottom rule of message and article rows.
 */
@Composable
private fun DividerLine() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)),
    )
}

@Composable
internal fun MessageRow(out: SearchHitOut, onClick: () -> Unit) {
    // "dm" and "group" get their own icons. Any other roomType, including unknown values, gets the
    // third icon.
    val iconType = when (out.roomType) {
        "dm" -> "💬"
        "group" -> "👥"
        else -> "📣"
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LText(iconType, fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            // A blank room name falls back to a fixed label plus roomId. Weight with fill = false
            // lets the name shrink and ellipsize before the sender and time text is squeezed.
            LText(
                if (out.roomName.isBlank()) "会话 ${out.roomId}" else out.roomName,
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(6.dp))
            // Assumes an ISO-8601 style timestamp. "YYYY-MM-DDThh:mm:ss…" becomes "YYYY-MM-DD
            // hh:mm" by swapping the T and keeping 16 characters. Shorter strings are kept whole.
            Text(
                "${out.senderName} · ${out.createdAt.replace("T", " ").take(16)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 9.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Newlines become spaces first, so the 160-character cut and the three-line limit apply to
        // one continuous paragraph.
        Text(
            out.body.replace("\n", " ").take(160),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        DividerLine()
    }
}

@Composable
internal fun ArticleRow(out: SearchPostHitOut, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LText("📄", fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            // A blank channel name shows a generic label instead of an empty slot.
            LText(
                if (out.channelName.isBlank()) "频道" else out.channelName,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer pushes the timestamp to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // Same timestamp trimming as in MessageRow: T replaced by a space, then cut to 16
            // characters.
            LText(
                out.createdAt.replace("T", " ").take(16),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 9.5.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        // With a blank title, the first 40 characters of the snippet stand in. In that case the
        // snippet also shows again in the body line below.
        Text(
            if (out.title.isBlank()) out.snippet.take(40) else out.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Prefers the snippet and falls back to the full body. If both are blank, the body line
        // and its spacer are left out entirely.
        val body = out.snippet.ifBlank { out.body }.replace("\n", " ")
        if (body.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            LText(
                body.take(140),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(6.dp))
        DividerLine()
    }
}

@Composable
internal fun PersonRow(out: SearchPersonHitOut, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of displayName as the avatar, or "?" when the name is
            // empty or that character is whitespace.
            Text(
                out.displayName.take(1).ifBlank { "?" },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Fallback chain: display name, then uid, then a fixed label.
            Text(
                out.displayName.ifBlank { out.uid.ifBlank { "用户" } },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins only the parts that exist. A uid "u1" with a null email gives "UID u1", and
            // both present give "UID u1 · email". With neither, the empty join falls back to the
            // tap hint.
            LText(
                listOfNotNull(
                    out.uid.takeIf { it.isNotBlank() }?.let { "UID $it" },
                    out.email?.takeIf { it.isNotBlank() },
                ).joinToString(" · ").ifBlank { "点击发私聊" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
            )
        }
        // A static label; the whole row is the click target, not this text.
        LText("私聊", color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp)
    }
}

@Composable
internal fun SpaceRow(out: SearchSpaceHitOut, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon depends only on isChannel, matching the same split used for the groups and
            // channels lists.
            LText(if (out.isChannel) "📣" else "👥", fontSize = 15.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                out.name.ifBlank {
                    // A blank name falls back to a kind label plus roomId.
                    if (out.isChannel) "频道 ${out.roomId}" else "群 ${out.roomId}"
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Channels with a parent name show that parent; other channels and all groups get a
            // fixed kind label.
            val sub = when {
                out.isChannel && out.parentName.isNotBlank() -> "群频道 · ${out.parentName}"
                out.isChannel -> "频道"
                else -> "群聊"
            }
            // The topic is cut to 40 characters before being appended. A 100-character topic shows
            // "sub · " plus its first 40 characters, then ellipsizes if the line still overflows.
            val full = if (out.topic.isNotBlank()) "$sub · ${out.topic.take(40)}" else sub
            LText(
                full,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A static label; clicks are handled by the whole row.
        LText("打开", color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp)
    }
}
