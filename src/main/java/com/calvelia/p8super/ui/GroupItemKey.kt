/*
 * Turns an item-based key function into an index-based one by reading the space hit at each index
 * from items.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchSpaceHitOut

private class GroupItemKey(
    private val key: (Any) -> Any,
    private val items: List<SearchSpaceHitOut>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key comes from the item at that index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
