/*
 * Renders the post editor's save button and drives the save cycle. A click marks saving and passes
 * the text to onEdit. The completion callback then clears saving and closes the editor only on
 * success, so after a failure the text stays open for another try.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostReaderEditButtonContent(
    private val onEdit: (String, (Boolean) -> Unit) -> Unit,
    private val text: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val editOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The button is disabled for blank text and while saving, so a second click cannot start
        // an overlapping save.
        val enabled = hasText(text) && !saving.value
        val onClick = remember(onEdit) {
            { onEditClick(onEdit, saving, text, editOpen) }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            PostReaderEditButtonLabel(saving)(this)
        }
    }

    private fun hasText(text: MutableState<String>) =
        text.value.isNotBlank()

    private fun onEditClick(
        onEdit: (String, (Boolean) -> Unit) -> Unit,
        saving: MutableState<Boolean>,
        text: MutableState<String>,
        editOpen: MutableState<Boolean>,
    ) {
        // Saving is set before onEdit so that this button and the cancel check lock at once, even
        // if onEdit completes later.
        saving.value = true
        onEdit(text.value) { ok ->
            saving.value = false
            // The editor closes only after a successful save.
            if (ok) editOpen.value = false
        }
    }
}
