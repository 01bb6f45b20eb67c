package com.calvelia.p8super.ui

/** Default content type for the members sheet list items: always null. */
internal object MembersSheetNullKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, whatever the item.
     */
    override fun invoke(item: Any?): Any? = null
}
