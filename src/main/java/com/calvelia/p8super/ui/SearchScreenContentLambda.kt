/*
 * Holds every input of SearchScreenContent and, when invoked with a Composer and an Int, calls
 * SearchScreenContent with those inputs in their declared order, followed by the two call
 * arguments.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.SearchHitOut
import com.calvelia.p8super.data.SearchSpaceHitOut

class SearchScreenContentLambda(
    val messages: List<SearchHitOut>,
    val groups: List<SearchSpaceHitOut>,
    val channels: List<SearchSpaceHitOut>,
    val tabs: List<*>,
    val isSearching: Boolean,
    val query: String,
    val hasQuery: Boolean,
    val onBack: () -> Unit,
    val onSearch: (String) -> Unit,
    val onOpenMessage: (SearchHitOut) -> Unit,
    val onOpenSpace: (SearchSpaceHitOut) -> Unit,
    val onSelectTab: (SearchTab) -> Unit,
    val onClear: (String) -> Unit,
    val tabIndex: Int,
    val messageCount: Int,
    val totalCount: Int
) : (Composer, Int) -> Unit {
    /**
     * The changed mask comes from the caller and is passed on unmodified. The stored values never
     * change after construction, so each call renders the same arguments.
     */
    override fun invoke(composer: Composer, changed: Int) {
        SearchScreenContent(
            messages,
            groups,
            channels,
            tabs,
            isSearching,
            query,
            hasQuery,
            onBack,
            onSearch,
            onOpenMessage,
            onOpenSpace,
            onSelectTab,
            onClear,
            tabIndex,
            messageCount,
            totalCount,
            composer,
            changed
        )
    }
}
