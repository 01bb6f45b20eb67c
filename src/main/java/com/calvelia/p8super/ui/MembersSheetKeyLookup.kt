package com.calvelia.p8super.ui

/** Maps a list index to the caller's key for the item at that position. */
internal class MembersSheetKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The key is computed on each call; the index must be valid for items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
