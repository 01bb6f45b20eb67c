package com.calvelia.p8super.ui

import androidx.compose.runtime.Composer
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.PendingAttachment

// Holds the captured arguments and forwards them, with the composer, on each invocation.
class ChatScreenRestartContent(
    val chatError: String?,
    val members: List<*>,
    val chatMessages: List<*>,
    val messages: List<MessageOut>,
    val hasMoreOlder: Boolean,
    val chatHeader: String?,
    val isAdmin: () -> Boolean,
    val onToggleSettings: (Int) -> Unit,
    val channelId: (Int) -> Unit,
    val loading: () -> Unit,
    val store: () -> Unit,
    val me: List<*>,
    val onIgnoreUser: (Int) -> Unit,
    val orphanedMention: Boolean,
    val orphanedReply: Boolean,
    val isVideoPreview: Boolean,
    val videoUri: ChannelOut?,
    val sendTtl: (Int) -> Unit,
    val didMutateRoom: () -> Unit,
    val setDidMutateRoom: () -> Unit,
    val onDmFromPicture: (Int) -> Unit,
    val onSetMemberRole: () -> Unit,
    val onRemoveMuzzle: Boolean,
    val isOwner: Boolean,
    val onTransferOwnership: Int?,
    val onLoadBlocked: String?,
    val onUnblockUser: (Int) -> Unit,
    val user: (Int) -> Unit,
    val idleMs: () -> Unit,
    val sendTypingEvent: Int,
    val onDeleteMessage: Boolean,
    val onEditMessage: Boolean,
    val onSetPinMessage: () -> Unit,
    val setQuotePreview: Int?,
    val sendTtlInitial: () -> Unit,
    val replyTarget: MessageOut?,
    val replyTo: () -> Unit,
    val clearReply: Boolean,
    val onForwardFile: () -> Unit,
    val onForwardSelected: () -> Unit,
    val emojiOptions: () -> Unit,
    val onViewHistory: (Int, Int) -> Unit,
    val pendingAttachment: PendingAttachment?,
    val pendingFiles: List<*>,
    val onPin: () -> Unit,
    val onDeleteTtl: (Int) -> Unit,
    val onMentionPicker: (Int) -> Unit,
    val didSavePictureFromUrl: String?,
    val onViewAsUser: String?,
    val onViewHashMatches: Boolean,
    val isGroup: (Int?) -> Unit,
    val role: Boolean,
    val composerRef: (Int, Int) -> Unit,
    val summary: AiSummaryOut?,
    val summaryLoading: Boolean,
    val summaryError: String?,
    val onRequestSummary: () -> Unit,
    val onDismissSummary: () -> Unit,
    val aiAnswer: AiAskOut?,
    val aiAskLoading: Boolean,
    val aiAskError: String?,
    val onAskAi: (String) -> Unit,
    val onDismissAiAnswer: () -> Unit,
    val searchQuery: String?,
    val onCloseSearch: () -> Unit,
    val onSearchQueryChange: (String) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val changed5: Int,
    val changed6: Int,
    val default: Int,
    val default1: Int,
    val default2: Int,
) : Function2<Composer?, Int, Unit> {

    // Only composer and callChanged come fresh with each call. Every other argument, including the
    // ten trailing Int words (changed to changed6, default to default2), is the value
    // fixed when this object was built, so repeated calls reuse it.
    override operator fun invoke(composer: Composer?, callChanged: Int) {
        // Positional call with 78 arguments in all: 66 captured values, the ten Int words, then
        // composer and callChanged. The field changed and the parameter callChanged must not be
        // swapped. Adjacent fields often share a type, so a reorder
        // still compiles but feeds ChatScreenRestart the wrong value.
        ChatScreenRestart(chatError, members, chatMessages, messages, hasMoreOlder, chatHeader, isAdmin, onToggleSettings, channelId, loading, store, me, onIgnoreUser, orphanedMention, orphanedReply, isVideoPreview, videoUri, sendTtl, didMutateRoom, setDidMutateRoom, onDmFromPicture, onSetMemberRole, onRemoveMuzzle, isOwner, onTransferOwnership, onLoadBlocked, onUnblockUser, user, idleMs, sendTypingEvent, onDeleteMessage, onEditMessage, onSetPinMessage, setQuotePreview, sendTtlInitial, replyTarget, replyTo, clearReply, onForwardFile, onForwardSelected, emojiOptions, onViewHistory, pendingAttachment, pendingFiles, onPin, onDeleteTtl, onMentionPicker, didSavePictureFromUrl, onViewAsUser, onViewHashMatches, isGroup, role, composerRef, summary, summaryLoading, summaryError, onRequestSummary, onDismissSummary, aiAnswer, aiAskLoading, aiAskError, onAskAi, onDismissAiAnswer, searchQuery, onCloseSearch, onSearchQueryChange, changed, changed1, changed2, changed3, changed4, changed5, changed6, default, default1, default2, composer, callChanged)
    }
}
