/*
 * Turns a per-item content-type function into an index-based one by looking up the item at that
 * index.
 */
package com.calvelia.p8super.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
