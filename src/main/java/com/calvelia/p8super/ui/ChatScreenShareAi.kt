/*
 * Click handler that writes one message into the shared share-target state; it never clears that
 * state.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState

import com.calvelia.p8super.data.MessageOut

internal class ChatScreenShareAi(
    private val m: MessageOut,
    private val shareAiTarget: MutableState<MessageOut?>,
) : (() -> Unit) {
    override fun invoke() {
        shareAiTarget.value = m
    }
}
