/*
 * Binds one message hit to a callback, giving a no-argument action that passes that hit on each
 * call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchHitOut

internal class OpenMessageAction(
    private val onOpenMessage: (SearchHitOut) -> Unit,
    private val h: SearchHitOut,
) : () -> Unit {
    override fun invoke() = onOpenMessage(h)
}
