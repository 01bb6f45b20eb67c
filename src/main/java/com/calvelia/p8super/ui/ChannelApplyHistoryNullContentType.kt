package com.calvelia.p8super.ui

/** 历史列表 items 的默认 contentType：恒为 null。 */
class ChannelApplyHistoryNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every row puts all history rows in one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
