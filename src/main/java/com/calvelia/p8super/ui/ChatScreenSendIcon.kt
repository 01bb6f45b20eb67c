/*
 * Draws the send button's icon at 22 dp, tinted to signal whether sending is currently allowed.
 * canSend is captured when the instance is built, so a change in it needs a new instance to show.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvelia.p8super.i18n.L10n

internal class ChatScreenSendIcon(
    private val canSend: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = L10n.t("发送"),
            modifier = Modifier.size(22.dp),
            tint =
                if (canSend) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                },
        )
    }
}
