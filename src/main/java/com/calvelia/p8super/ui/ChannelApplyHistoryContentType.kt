/*
 * Adapts an item-based contentType function to the index-based form a lazy list takes, by reading
 * items at the index first.
 */
package com.calvelia.p8super.ui

/** 按下标取出历史条目，交给 contentType 函数求出内容类型。 */
class ChannelApplyHistoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
