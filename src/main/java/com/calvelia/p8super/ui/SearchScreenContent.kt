/*
 * Builds the search screen from caller-supplied hit lists and counts. The screen keeps two pieces
 * of local state: the query text q, watched by an effect that reports blank text to onClear, and
 * the selected tab, which picks the sections of a lazy list. Tabs come from the SearchTab entries
 * of tabs and show counts. The result list reuses small adapter classes for keys, content types
 * and rows. A second overload runs the composable one against an explicit composer.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.SearchSpaceHitOut
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.i18n.LText

/** Tab label with its hit count; the selected tab is drawn in the primary colour. */
@Composable
internal fun SearchTabLabel(t: SearchTab, count: Int, tab: SearchTab) {
    // A zero count shows the bare label, while 3 hits show the label, a space and then 3. When t
    // equals tab, the label is drawn in the primary colour and semibold.
    LText(
        text = if (count > 0) "${t.label} $count" else t.label,
        color = if (tab == t) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = if (tab == t) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * Reusable slot composables. The icon descriptions go through L10n.t, and the placeholder text
 * goes through LText.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, L10n.t("返回"))
}

/**
 * This slot draws the search glyph with a localized description.
 */
internal val clearIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, L10n.t("搜索"))
}

internal val searchFieldPlaceholder: @Composable () -> Unit = {
    LText("搜索消息、群和频道", fontSize = 13.sp)
}

internal fun searchQueryValue(q: MutableState<String>): String = q.value

/**
 * Writing the screen's q here changes the LaunchedEffect key, so the blank check runs again.
 */
internal fun setSearchQueryValue(q: MutableState<String>, value: String) {
    q.value = value
}

internal fun selectedTabValue(tab: MutableState<SearchTab>): SearchTab = tab.value

/**
 * Message / group / channel search: text field, tabs from [tabs] (the entries that are SearchTab),
 * and the hits of the selected tab. [onClear] gets the text when the field is emptied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreenContent(
    messages: List<SearchHitOut>,
    groups: List<SearchSpaceHitOut>,
    channels: List<SearchSpaceHitOut>,
    tabs: List<*>,
    isSearching: Boolean,
    query: String,
    hasQuery: Boolean,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onOpenMessage: (SearchHitOut) -> Unit,
    onOpenSpace: (SearchSpaceHitOut) -> Unit,
    onSelectTab: (SearchTab) -> Unit,
    onClear: (String) -> Unit,
    tabIndex: Int,
    messageCount: Int,
    totalCount: Int,
) {
    // The field text is seeded from query only once, and later query arguments do not replace what
    // is in q.
    val q = remember { mutableStateOf(query) }
    // The starting tab is the SearchTab at tabIndex. An out-of-range index or a non-SearchTab
    // entry falls back to ALL, and later tabIndex values are ignored.
    val tab = remember { mutableStateOf(tabs.getOrNull(tabIndex) as? SearchTab ?: SearchTab.ALL) }
    // The effect restarts on every text change, and whitespace-only text counts as blank. It also
    // fires on first composition when query is blank.
    LaunchedEffect(q.value) { if (q.value.isBlank()) onClear(q.value) }

    // The text field and the top-bar actions are built around the same q and onSearch.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { SearchScreenTextFieldContent(onSearch, q)() },
                navigationIcon = { SearchScreenBackButtonContent(onBack)() },
                actions = { SearchScreenTopBarActionsContent(onSearch, q)(this) },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // Entries of tabs that are not SearchTab are skipped. ALL and MESSAGES counts come
                // from the caller's totals, and GROUPS and CHANNELS counts from the list sizes.
                // Any other tab gets 0, so its label carries no number.
                tabs.filterIsInstance<SearchTab>().forEach { t ->
                    val count = when (t) {
                        SearchTab.ALL -> totalCount
                        SearchTab.MESSAGES -> messageCount
                        SearchTab.GROUPS -> groups.size
                        SearchTab.CHANNELS -> channels.size
                        else -> 0
                    }
                    // A tap updates the local selection at once and then tells onSelectTab.
                    TextButton(
                        onClick = { tab.value = t; onSelectTab(t) },
                        contentPadding = PaddingValues(horizontal = 9.dp, vertical = 0.dp),
                    ) { SearchScreenTabLabelContent(count, t, tab)(this) }
                }
            }
            when {
                // The spinner takes precedence: while isSearching is true, the hint and results
                // are hidden even with a query.
                isSearching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                }
                !hasQuery -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LText("输入关键词，搜索消息、群和频道", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    val t = selectedTabValue(tab)
                    val all = t == SearchTab.ALL
                    if (all || t == SearchTab.MESSAGES) {
                        // Under ALL, each section shows at most five hits after a header that
                        // receives the full list. A single tab shows all of its hits without a
                        // header.
                        val shown = if (all) messages.take(5) else messages
                        if (all) item(key = "h_msg") { SearchScreenMessagesHeaderContent(messages)(this) }
                        // Message keys are m plus the message id, as in m42. Ids must be unique
                        // within the shown list, as lazy-list keys must be.
                        items(
                            shown.size,
                            key = SearchScreenMessageKey({ "m${(it as SearchHitOut).messageId}" }, shown),
                            contentType = SearchScreenMessageContentType(SearchScreenMessageNullContentType, shown),
                        ) { i -> SearchScreenMessageItem(shown, onOpenMessage)(this, i) }
                    }
                    if (all || t == SearchTab.GROUPS) {
                        val shown = if (all) groups.take(5) else groups
                        if (all) item(key = "h_grp") { SearchScreenGroupsHeaderContent(groups)(this) }
                        // Prefixes keep sections from colliding: group room 7 and channel room 7
                        // become g7 and c7, both distinct from header keys such as h_grp.
                        items(
                            shown.size,
                            key = SearchScreenGroupKey({ "g${(it as SearchSpaceHitOut).roomId}" }, shown),
                            contentType = SearchScreenGroupContentType(SearchScreenGroupNullContentType, shown),
                        ) { i -> SearchScreenSpaceItem(shown, onOpenSpace)(this, i) }
                    }
                    if (all || t == SearchTab.CHANNELS) {
                        val shown = if (all) channels.take(5) else channels
                        if (all) item(key = "h_chn") { SearchScreenChannelsHeaderContent(channels)(this) }
                        items(
                            shown.size,
                            key = SearchScreenChannelKey({ "c${(it as SearchSpaceHitOut).roomId}" }, shown),
                            contentType = SearchScreenChannelContentType(SearchScreenChannelNullContentType, shown),
                        ) { i -> SearchScreenSpaceItem(shown, onOpenSpace)(this, i) }
                    }
                    // The closing hint appears only under ALL and receives totalCount.
                    if (all) item(key = "tab_hint") { SearchScreenTabHintContent(totalCount)(this) }
                }
            }
        }
    }
}

/** Entry for SearchScreenContentLambda, which hands over the composer itself. */
@Suppress("UNCHECKED_CAST")
fun SearchScreenContent(
    messages: List<SearchHitOut>,
    groups: List<SearchSpaceHitOut>,
    channels: List<SearchSpaceHitOut>,
    tabs: List<*>,
    isSearching: Boolean,
    query: String,
    hasQuery: Boolean,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onOpenMessage: (SearchHitOut) -> Unit,
    onOpenSpace: (SearchSpaceHitOut) -> Unit,
    onSelectTab: (SearchTab) -> Unit,
    onClear: (String) -> Unit,
    tabIndex: Int,
    messageCount: Int,
    totalCount: Int,
    composer: Composer,
    changed: Int,
) {
    // Wraps a call to the composable overload with the same arguments and invokes it directly with
    // the supplied composer and changed flags.
    val content: @Composable () -> Unit = {
        SearchScreenContent(
            messages, groups, channels, tabs, isSearching, query, hasQuery, onBack, onSearch,
            onOpenMessage, onOpenSpace, onSelectTab, onClear, tabIndex, messageCount, totalCount,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
