/*
 * Draws the header for the people section of a lazy list, showing a fixed title and the number of
 * person hits.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calvelia.p8super.data.SearchPersonHitOut

internal class PeopleSectionItem(private val people: List<SearchPersonHitOut>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("人", people.size)
    }
}
