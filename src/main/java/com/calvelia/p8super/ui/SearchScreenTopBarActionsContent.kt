/*
 * Adds a top bar icon button that sends the current query from the shared state to onSearch.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchScreenTopBarActionsContent(
    private val onSearch: (String) -> Unit,
    private val q: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The button is enabled only when the query has a non-whitespace character, so an empty or
        // blank query cannot be sent from this button.
        IconButton(
            onClick = { onSearch(searchQueryValue(q)) },
            enabled = searchQueryValue(q).isNotBlank(),
            content = clearIconContent
        )
    }
}
