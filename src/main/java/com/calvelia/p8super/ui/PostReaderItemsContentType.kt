package com.calvelia.p8super.ui

// Maps an item index to the content type of the item at that index
internal fun <T> postReaderItemsContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
