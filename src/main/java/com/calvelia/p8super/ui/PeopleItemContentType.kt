/*
 * Adapts a per-item content-type function to the index-based form a lazy list asks for, over a
 * list of person hits.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchPersonHitOut

private class PeopleItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SearchPersonHitOut>,
) : (Int) -> Any? {
    /**
     * Looks up the item at the index and returns its content type from the supplied function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
