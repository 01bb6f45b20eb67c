/*
 * Renders one chat message as a lazy-list item. The invoke operator looks up the message at the
 * given index, reads the shared highlight and voice state through helper functions, derives
 * per-message flags and callbacks, and passes them all to MessageRow. The MutableState fields are
 * shared with the rest of the chat screen, so any callback that writes one of them recomposes
 * every item that reads it. The items list is indexed by position, while messages is searched to
 * resolve reply targets.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calvelia.p8super.data.MessageOut

/**
 * Holds the inputs a single item needs and is invoked once per index; the LazyItemScope argument
 * is not used by the body.
 */
class ChatScreenItemContent(
    private val items: List<com.calvelia.p8super.data.MessageOut>,
    private val highlightIdDelegate: MutableState<Int?>,
    private val messages: List<MessageOut>,
    private val onMessageLongPress: (MessageOut) -> Unit,
    private val ctx: android.content.Context,
    private val isGroup: Boolean,
    private val isHumanDm: Boolean,
    private val myAssistantRoleId: Int?,
    private val previewImageUrlDelegate: MutableState<String?>,
    private val voicePlayingIdDelegate: MutableState<Int?>,
    private val voiceProgressSecDelegate: MutableState<Int>,
    private val voicePlayerDelegate: MutableState<android.media.MediaPlayer?>,
    private val shareAiTargetDelegate: MutableState<MessageOut?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        run {
            // index is the lazy item index and must be within items, or this throws.
            val m = items[index]
            val highlightId = chatScreenHighlightId(highlightIdDelegate)
            val isHighlight = highlightId == m.id
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(
                        // Tint the currently highlighted message.
                        if (isHighlight) Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                        else Modifier
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The reply target is the first entry in messages whose id equals m.replyToId; it
                // stays null when m has no reply id or that message is not in the list.
                val replyTarget = messages.firstOrNull {
                    m.replyToId != null && it.id == m.replyToId
                }
                val onImageClick = ChatScreenSetPreviewUrl(previewImageUrlDelegate)
                val isPlaying = chatScreenVoicePlayingId(voicePlayingIdDelegate) == m.id
                // Only the message that is currently playing gets the shared progress value; every
                // other row gets 0, so another message's progress never shows on it.
                val prog = if (chatScreenVoicePlayingId(voicePlayingIdDelegate) == m.id) {
                    chatScreenVoiceProgressSec(voiceProgressSecDelegate)
                } else {
                    0
                }
                val onVoiceTap = ChatScreenToggleVoice(m, voicePlayingIdDelegate, voicePlayerDelegate, voiceProgressSecDelegate, ctx)
                // Non-system, non-revoked text sent by my own assistant role in a group or human DM.
                val canShareToAi = (isGroup || isHumanDm) && m.isAi &&
                        myAssistantRoleId != null &&
                        m.senderId == myAssistantRoleId && m.kind != "system" &&
                        !m.revoked && m.body.isNotBlank()
                val onShareToAi = ChatScreenShareAi(m, shareAiTargetDelegate)
                // Offered only for AI messages from others that are not revoked and carry text or
                // media, so a media-only message with a blank body still qualifies.
                val canAskBot = !m.mine && m.isAi && !m.revoked &&
                        (m.body.isNotBlank() || m.media != null)
                // Asking the bot reuses the same long-press handler, bound to this message.
                val onAskBot = ChatScreenLongPress(onMessageLongPress, m)
                MessageRow(
                    m = m,
                    replyTarget = replyTarget,
                    onLongPress = onMessageLongPress,
                    onImageClick = onImageClick,
                    isPlayingVoice = isPlaying,
                    voiceProgressSec = prog,
                    onVoicePlayToggle = onVoiceTap,
                    canShareToAi = canShareToAi,
                    onShareToAi = onShareToAi,
                    canAskBot = canAskBot,
                    onAskBot = onAskBot,
                )
            }
        }
    }
}
