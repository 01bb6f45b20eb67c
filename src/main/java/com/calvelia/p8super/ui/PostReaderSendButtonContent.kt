/*
 * Draws the inner content of the comment send button: a small spinner while a comment is being
 * sent, and otherwise the send icon. Both inputs are plain values rather than state, so the caller
 * must build a new instance for a change to show.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvelia.p8super.i18n.L10n

internal class PostReaderSendButtonContent(
    private val commentSending: Boolean,
    private val canSend: Boolean,
) {

    @Composable
    operator fun invoke() {
        if (commentSending) {
            // The spinner replaces the icon entirely, so no send arrow is visible while sending.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp)
        } else {
            val imageVector = Icons.AutoMirrored.Filled.Send
            val contentDescription = L10n.t("发送评论")
            // canSend affects only the tint here, using primary when sending is possible and
            // onSurfaceVariant otherwise.
            val tint = if (canSend) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                tint = tint)
        }
    }
}
