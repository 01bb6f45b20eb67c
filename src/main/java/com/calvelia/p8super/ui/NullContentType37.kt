package com.calvelia.p8super.ui

/**
 * Returns null for any item, putting every row under one content type.
 */
private object NullContentType37 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
