/*
 * Looks up the hit at an index and passes it to key. Lazy-list keys must be unique, so key must
 * map distinct hits to distinct values.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchHitOut

private class MessageItemKey(
    private val key: (Any) -> Any,
    private val items: List<SearchHitOut>,
) : (Int) -> Any {
    /**
     * Converts an index into the caller's key for the hit stored at that position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
