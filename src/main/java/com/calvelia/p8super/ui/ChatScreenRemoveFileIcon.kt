/*
 * Draws the close glyph for removing a file, matching the attachment icon except for its smaller
 * size.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvelia.p8super.i18n.L10n

object ChatScreenRemoveFileIcon {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Close,
            contentDescription = L10n.t("移除文件"),
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
