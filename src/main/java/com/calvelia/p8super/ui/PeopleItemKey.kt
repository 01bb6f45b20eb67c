/*
 * Adapts a per-item key function to an index-based one over person hits, so a lazy list can key
 * rows by position.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchPersonHitOut

private class PeopleItemKey(
    private val key: (Any) -> Any,
    private val items: List<SearchPersonHitOut>,
) : (Int) -> Any {
    /**
     * Translates a list index to the caller's key for that item; the index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
