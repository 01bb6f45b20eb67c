package com.calvelia.p8super.ui

/** Maps a list index to the caller's content type for the item at that position. */
internal class MembersSheetContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Computed on each call; p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
