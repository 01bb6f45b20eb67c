/*
 * Turns a per-item content-type function into an index-based one by looking up the space hit at
 * each index in items.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchSpaceHitOut

private class GroupItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SearchSpaceHitOut>,
) : (Int) -> Any? {
    /**
     * Content type is taken from the item at the index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
