/*
 * Content-type function for article rows that gives null for every item.
 */
package com.calvelia.p8super.ui

object SearchScreenArticleNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, for any item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
