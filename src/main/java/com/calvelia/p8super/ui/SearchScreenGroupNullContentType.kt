/*
 * Content-type function for group rows, returning null for every item.
 */
package com.calvelia.p8super.ui

/**
 * Ignores its argument and always returns null, for any item.
 */
object SearchScreenGroupNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
