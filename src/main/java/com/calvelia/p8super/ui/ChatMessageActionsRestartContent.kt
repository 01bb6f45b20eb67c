package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.MessageOut

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatMessageActionsRestartContent(
    val target: MessageOut?,
    val forwarding: MessageOut?,
    val onForward: (Int) -> Unit,
    val onRevoke: (Int) -> Unit,
    val canRevoke: Boolean,
    val channelId: Int,
    val onDismiss: () -> Unit,
    val myUserId: Boolean,
    val onReply: () -> Unit,
    val hasImage: Boolean,
    val onSaveImage: () -> Unit,
    val currentOffset: Int,
    val selectedMessage: Int,
    val dirty: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * Same fields and order as ChatMessageActionsContent. It differs only in calling
     * ChatMessageActionsRestart, and dirty stays fixed while changed varies per call.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        // Positional call. Same-typed neighbours can be swapped without a compile error.
        ChatMessageActionsRestart(target, forwarding, onForward, onRevoke, canRevoke, channelId, onDismiss, myUserId, onReply, hasImage, onSaveImage, currentOffset, selectedMessage, dirty, composer, changed)
    }
}
