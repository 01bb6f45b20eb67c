/*
 * Adapts an item-based key function to the index-based key lookup a lazy list takes, reading items
 * at the index before calling key.
 */
package com.calvelia.p8super.ui

/** 按下标取出历史条目，交给 key 函数求出列表 key。 */
class ChannelApplyHistoryKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie in 0 until items.size. Lazy lists require each returned key to be unique.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
