/*
 * Key function that ignores its item and always returns null.
 */
package com.calvelia.p8super.ui

object NullKeyFunction : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
