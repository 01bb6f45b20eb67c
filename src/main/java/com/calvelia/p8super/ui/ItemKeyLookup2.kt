/*
 * Turns a per-item key function into an index-based one by looking up the item at that index.
 */
package com.calvelia.p8super.ui

class ItemKeyLookup2(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
