/*
 * A key function that returns null for every item, whatever its value.
 */
package com.calvelia.p8super.ui

internal object RoomListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
