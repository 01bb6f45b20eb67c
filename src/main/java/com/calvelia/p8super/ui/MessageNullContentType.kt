/*
 * Content-type function for message rows that answers null for every item.
 */
package com.calvelia.p8super.ui

/**
 * Every item maps to a null content type, so all rows are treated alike.
 */
private object MessageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
