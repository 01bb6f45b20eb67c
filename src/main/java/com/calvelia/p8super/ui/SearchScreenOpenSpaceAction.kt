/*
 * Binds one group hit to onOpenSpace, so invoking this no-argument action passes that hit on.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchSpaceHitOut

internal class SearchScreenOpenSpaceAction(
    private val onOpenSpace: (SearchSpaceHitOut) -> Unit,
    private val g: SearchSpaceHitOut
) : Function0<Unit> {
    override fun invoke() {
        onOpenSpace(g)
    }
}
