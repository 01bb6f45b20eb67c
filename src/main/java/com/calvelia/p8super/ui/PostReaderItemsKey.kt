package com.calvelia.p8super.ui

// Maps an item index to the key of the item at that index
internal fun <T> postReaderItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
