package com.calvelia.p8super.ui

/**
 * Ignores its argument and always returns null, whatever the input.
 */
object SearchScreenMessageNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
