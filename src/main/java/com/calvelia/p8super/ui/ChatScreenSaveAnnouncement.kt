/*
 * A save button for the announcement editor that passes the trimmed draft to onSaveAnnouncement
 * and then leaves edit mode.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatScreenSaveAnnouncement(
    private val onSaveAnnouncement: (String) -> Unit,
    private val annDraft: MutableState<String>,
    private val annEditing: MutableState<Boolean>,
    private val annExpanded: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        TextButton(
            {
                // Trimming means a draft of only whitespace is saved as an empty string; annDraft
                // itself is not cleared.
                onSaveAnnouncement(annDraft.value.trim())
                annEditing.value = false
                // Runs after the edit flag is cleared, so the view leaves editing with the
                // announcement expanded.
                annExpanded.value = true
            },
            content = ChatScreenLabels.saveLabel,
        )
    }
}
