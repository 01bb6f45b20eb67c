package com.calvelia.p8super.ui

/** Maps a list index to the caller's content type for the item at that position. */
internal class MembersSheetContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Computed on each call; the index must be valid for items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
