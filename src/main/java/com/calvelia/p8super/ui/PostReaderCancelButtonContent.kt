/*
 * Renders the editor's cancel button, which closes the editor by clearing editOpen. The remembered
 * lambda reads saving at click time, so the check below sees the current save state rather than
 * the state at first composition.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostReaderCancelButtonContent(
    private val saving: MutableState<Boolean>,
    private val editOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val onClick = remember {
            {
                // Closing is ignored while a save is in progress.
                if (!saving.value) {
                    editOpen.value = false
                }
            }
        }
        TextButton(
            onClick = onClick,
            content = CommunityScreensLabels.cancelLabel)
    }
}
