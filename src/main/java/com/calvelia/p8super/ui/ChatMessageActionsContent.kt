package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.MessageOut

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatMessageActionsContent(
    val `$presentedSender$delegate`: MessageOut?,
    val `$presentedReplyContent$delegate`: MessageOut?,
    val `$sendTtlInitial`: (Int) -> Unit,
    val `$didMutateRoom`: (Int) -> Unit,
    val `$appDataLoading`: Boolean,
    val `$channelId`: Int,
    val `$onDeleteMessage`: () -> Unit,
    val `$myUserId`: Boolean,
    val `$onEditMessage`: () -> Unit,
    val `$views`: Boolean,
    val `$onSetPinMessage`: () -> Unit,
    val `$currentOffset`: Int,
    val `$selectedMessage`: Int,
    val `$$dirty`: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * $$dirty is fixed at construction, while $changed arrives fresh with each call. Both are
     * passed, in that order, after the thirteen captured values and the composer.
     */
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
        // Positional call. Several fields share a type, so a swap still compiles.
        ChatMessageActions(`$presentedSender$delegate`, `$presentedReplyContent$delegate`, `$sendTtlInitial`, `$didMutateRoom`, `$appDataLoading`, `$channelId`, `$onDeleteMessage`, `$myUserId`, `$onEditMessage`, `$views`, `$onSetPinMessage`, `$currentOffset`, `$selectedMessage`, `$$dirty`, `$composer`, `$changed`)
    }
}
