/*
 * Draws the groups section header with its fixed label and the number of group hits in the list
 * passed in.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calvelia.p8super.data.SearchSpaceHitOut

internal class SearchScreenGroupsHeaderContent(
    private val groups: List<SearchSpaceHitOut>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("群", groups.size)
    }
}
