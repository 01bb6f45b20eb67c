/*
 * Binds one person hit to a callback, giving a no-argument action that passes that hit on each
 * call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.SearchPersonHitOut

internal class OpenPersonAction2(
    private val onOpenPerson: (SearchPersonHitOut) -> Unit,
    private val p: SearchPersonHitOut,
) : () -> Unit {
    override fun invoke() = onOpenPerson(p)
}
