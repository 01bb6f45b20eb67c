/*
 * Binds one channel hit to onOpenSpace, so invoking this no-argument action passes that hit on.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchSpaceHitOut

internal class SearchScreenOpenChannelAction(
    private val onOpenSpace: (SearchSpaceHitOut) -> Unit,
    private val c: SearchSpaceHitOut
) : Function0<Unit> {
    override fun invoke() {
        onOpenSpace(c)
    }
}
