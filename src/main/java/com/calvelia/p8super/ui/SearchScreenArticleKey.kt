/*
 * Index-to-key adapter over article hits, delegating each position's item to the given key
 * function.
 */
package com.calvelia.p8super.ui

class SearchScreenArticleKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Keys by position; index must be within items, or lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
