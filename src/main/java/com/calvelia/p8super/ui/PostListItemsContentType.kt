/*
 * Turns a per-item contentType lambda into a lookup by index into items; an index outside items
 * throws.
 */
package com.calvelia.p8super.ui

private class PostListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
