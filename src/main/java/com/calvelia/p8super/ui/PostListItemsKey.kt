/*
 * Turns a per-item key lambda into a lookup by index, returning key(items[i]).
 */
package com.calvelia.p8super.ui

private class PostListItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
