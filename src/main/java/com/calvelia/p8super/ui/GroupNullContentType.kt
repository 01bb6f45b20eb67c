/*
 * A single stateless object that ignores its argument, so one shared instance serves every caller.
 */
package com.calvelia.p8super.ui

/**
 * Returns null for any item, putting every row under one content type.
 */
private object GroupNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
