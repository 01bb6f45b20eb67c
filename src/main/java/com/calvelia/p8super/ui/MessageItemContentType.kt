/*
 * Turns an item-based content-type function into an index-based one by reading the hit from items.
 * An index outside items throws.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchHitOut

private class MessageItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SearchHitOut>,
) : (Int) -> Any? {
    /**
     * Delegates to the content-type function with the hit at the given index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
