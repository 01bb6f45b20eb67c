package com.calvelia.p8super.ui

// Default content type for lazy list items: none
internal val postReaderItemsDefaultContentType: (Any?) -> Any? = { null }
