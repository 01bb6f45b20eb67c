package com.calvelia.p8super.ui

/**
 * Ignores its argument and always returns null, for any item.
 */
object SearchScreenItemsNull17 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
