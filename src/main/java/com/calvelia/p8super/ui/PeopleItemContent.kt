/*
 * Draws the person-search hit at a lazy-list index as a PersonRow whose click opens that person
 * through the held callback.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.SearchPersonHitOut

private class PeopleItemContent(
    private val items: List<SearchPersonHitOut>,
    private val onOpenPerson: (SearchPersonHitOut) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on both the callback and the hit, so a changed hit or callback yields a new
        // action; otherwise the same instance is reused.
        val openPerson = remember(onOpenPerson, item) {
            OpenPersonAction(onOpenPerson, item)
        }
        PersonRow(out = item, onClick = openPerson)
    }
}
