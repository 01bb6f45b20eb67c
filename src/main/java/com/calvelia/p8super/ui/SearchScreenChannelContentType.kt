/*
 * Index-to-content-type adapter for channel hits. Paired with SearchScreenChannelNullContentType,
 * it gives every channel row null.
 */
package com.calvelia.p8super.ui

class SearchScreenChannelContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to that item's content type, which may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
