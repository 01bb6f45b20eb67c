/*
 * Binds one channel to onTogglePin as a no-argument callback, invoked on each call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ChannelOut

internal class TogglePinAction(
    private val onTogglePin: (ChannelOut) -> Unit,
    private val ch: ChannelOut
) : Function0<Unit> {
    override fun invoke() = onTogglePin(ch)
}
