package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// After an error, puts the last attempted text back into an empty input.
internal suspend fun restoreLastAttempt(
    `$error`: String?,
    `$lastAttempt$delegate`: MutableState<String>,
    `$input$delegate`: MutableState<TextFieldValue>,
): Unit {
    if (`$error` != null) {
        if (`$lastAttempt$delegate`.value.isNotBlank()) {
            // Only an empty input is refilled, so text typed since the failure is kept.
            if (`$input$delegate`.value.text.isBlank()) {
                `$input$delegate`.value = TextFieldValue(`$lastAttempt$delegate`.value)
                // Cleared so the same text isn't restored again on a later error.
                `$lastAttempt$delegate`.value = ""
            }
        }
    }
}
