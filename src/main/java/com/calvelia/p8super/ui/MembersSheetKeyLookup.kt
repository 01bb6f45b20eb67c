package com.calvelia.p8super.ui

/** Maps a list index to the caller's key for the item at that position. */
internal class MembersSheetKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The key is computed on each call; p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
