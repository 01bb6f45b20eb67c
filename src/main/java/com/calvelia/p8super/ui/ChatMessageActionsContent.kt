package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.MessageOut

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatMessageActionsContent(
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
     * dirty is fixed at construction, while changed arrives fresh with each call. dirty follows
     * the thirteen captured values; the composer and changed come last.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        // Positional call. Several fields share a type, so a swap still compiles.
        ChatMessageActions(target, forwarding, onForward, onRevoke, canRevoke, channelId, onDismiss, myUserId, onReply, hasImage, onSaveImage, currentOffset, selectedMessage, dirty, composer, changed)
    }
}
