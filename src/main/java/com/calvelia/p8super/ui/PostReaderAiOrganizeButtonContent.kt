/*
 * Renders the start-organize button of the AI dialog. It stays disabled while the shared
 * instruction text is blank, and a click closes the dialog and hands the current instruction to
 * onAiOrganize.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostReaderAiOrganizeButtonContent(
    private val onAiOrganize: (String) -> Unit,
    private val instruction: MutableState<String>,
    private val aiOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val enabled = instruction.value.isNotBlank()
        val onClick = remember(onAiOrganize) {
            { onAiOrganizeClick(onAiOrganize, aiOpen, instruction) }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = CommunityScreensLabels.startOrganizeLabel)
    }

    private fun onAiOrganizeClick(
        onAiOrganize: (String) -> Unit,
        aiOpen: MutableState<Boolean>,
        instruction: MutableState<String>,
    ) {
        // The flag is cleared before the callback runs, so the dialog is already closing when
        // onAiOrganize starts its work.
        aiOpen.value = false
        onAiOrganize(instruction.value)
    }
}
