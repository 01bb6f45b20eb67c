/*
 * Binds one channel to onOpen as a no-argument callback run per call.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ChannelOut

internal class OpenChannelAction(
    private val onOpen: (ChannelOut) -> Unit,
    private val ch: ChannelOut
) : Function0<Unit> {
    override fun invoke() = onOpen(ch)
}
