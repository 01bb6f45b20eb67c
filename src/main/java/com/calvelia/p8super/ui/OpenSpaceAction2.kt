/*
 * Binds one space hit to a callback, giving a no-argument action that passes that hit on each
 * call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchSpaceHitOut

internal class OpenSpaceAction2(
    private val onOpenSpace: (SearchSpaceHitOut) -> Unit,
    private val c: SearchSpaceHitOut,
) : () -> Unit {
    override fun invoke() = onOpenSpace(c)
}
