package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.MessageOut

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatMessageActionsRestartContent(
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
     * Same fields and order as ChatMessageActionsContent. It differs only in calling
     * ChatMessageActionsRestart, and $$dirty stays fixed while $changed varies per call.
     */
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
        // Positional call. Same-typed neighbours can be swapped without a compile error.
        ChatMessageActionsRestart(`$presentedSender$delegate`, `$presentedReplyContent$delegate`, `$sendTtlInitial`, `$didMutateRoom`, `$appDataLoading`, `$channelId`, `$onDeleteMessage`, `$myUserId`, `$onEditMessage`, `$views`, `$onSetPinMessage`, `$currentOffset`, `$selectedMessage`, `$$dirty`, `$composer`, `$changed`)
    }
}
