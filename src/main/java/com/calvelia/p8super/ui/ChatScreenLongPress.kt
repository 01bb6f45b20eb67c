/*
 * Captures one message so that a no-argument long-press handler can pass it to onMessageLongPress.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.MessageOut

internal class ChatScreenLongPress(
    private val onMessageLongPress: (MessageOut) -> Unit,
    private val m: MessageOut,
) : (() -> Unit) {
    override fun invoke() {
        onMessageLongPress(m)
    }
}
