/*
 * Renders a cancel text button whose click sets the shared aiOpen flag to false, which closes
 * whatever the caller shows while that flag is true.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostReaderAiCancelButtonContent(
    private val aiOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val onClick = remember {
            { aiOpen.value = false }
        }
        TextButton(
            onClick = onClick,
            content = CommunityScreensLabels.aiCancelLabel)
    }
}
