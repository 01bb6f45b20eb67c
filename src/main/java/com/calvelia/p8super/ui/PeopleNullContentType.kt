/*
 * Content-type function for person rows that yields null for every item.
 */
package com.calvelia.p8super.ui

/**
 * Gives every item a null content type, so all rows share one type.
 */
private object PeopleNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
