/*
 * Maps a list index to contentType(items[index]); out-of-range indices throw.
 */
package com.calvelia.p8super.ui

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
