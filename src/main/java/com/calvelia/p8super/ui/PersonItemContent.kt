/*
 * Renders the lazy-list row at a given index as a person row, wiring its click to a remembered
 * open-person action.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.calvelia.p8super.data.SearchPersonHitOut

class PersonItemContent(
    private val items: List<Any?>,
    private val onOpenPerson: (SearchPersonHitOut) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The item at this index must be a SearchPersonHitOut, or the cast throws.
    val p = items[index] as SearchPersonHitOut
    // Keyed on both callback and hit, so the action is rebuilt only when either changes.
    PersonRow(p, remember(onOpenPerson, p) { OpenPersonAction2(onOpenPerson, p) })
  }
}
