/*
 * Stateless fallback contentType that returns null for every item, so all items count as one type.
 */
package com.calvelia.p8super.ui

// 列表项的默认 contentType：始终为 null。
private object PostListNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
