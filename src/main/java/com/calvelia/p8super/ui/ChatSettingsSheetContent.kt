/*
 * Holds every ChatSettingsSheet argument except the composer pair, so the sheet can be invoked
 * later with a Composer and a changed value. Field names here do not match the sheet's parameter
 * names, so the two are matched by position only. For example, aiSummary lands in unusedList1,
 * isSuper in unusedFlag1, and setShowManageChannelDialog in unusedInt1.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatSettingsSheetContent(
    val aiSummary: List<*>,
    val milestones: List<*>,
    val scheduledMessages: List<*>,
    val isGroup: Boolean,
    val isSuper: Boolean,
    val channelId: () -> Int?,
    val onLoadPinned: (Int) -> Unit,
    val roomId: () -> Int,
    val showManageChannel: Boolean,
    val didMutateMembers: () -> Boolean,
    val onDismiss: () -> Unit,
    val onLeave: (Int) -> Unit,
    val onRemoveMember: (Int) -> Unit,
    val onOpenMembers: () -> Unit,
    val showDeveloperMode: Boolean,
    val onViewFlaggedImage: (Int, Int) -> Unit,
    val onViewHashMatchLog: Boolean,
    val memberCount: Int,
    val setShowManageChannelDialog: Int,
    val onRenameChannel: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * Arguments are passed by position in field order, then the composer and changed. Many
     * neighbours share a type, so a reordered field or argument still compiles but hands
     * ChatSettingsSheet the wrong value.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        // Nothing is evaluated here. Lambdas such as roomId are passed along uncalled, so the
        // sheet calls them when it needs them.
        ChatSettingsSheet(aiSummary, milestones, scheduledMessages, isGroup, isSuper, channelId, onLoadPinned, roomId, showManageChannel, didMutateMembers, onDismiss, onLeave, onRemoveMember, onOpenMembers, showDeveloperMode, onViewFlaggedImage, onViewHashMatchLog, memberCount, setShowManageChannelDialog, onRenameChannel, composer, changed)
    }
}
