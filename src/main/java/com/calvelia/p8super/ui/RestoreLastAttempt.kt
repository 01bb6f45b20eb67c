/*
 * Refills the message input with the text of a failed attempt once an error is reported.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// After an error, puts the last attempted text back into an empty input.
internal suspend fun restoreLastAttempt(
    error: String?,
    lastAttempt: MutableState<String>,
    input: MutableState<TextFieldValue>,
): Unit {
    // With no error there is nothing to restore.
    if (error != null) {
        if (lastAttempt.value.isNotBlank()) {
            // Only an empty input is refilled, so text typed since the failure is kept.
            if (input.value.text.isBlank()) {
                // A fresh TextFieldValue starts with the cursor at offset 0.
                input.value = TextFieldValue(lastAttempt.value)
                // Cleared so the same text isn't restored again on a later error.
                lastAttempt.value = ""
            }
        }
    }
}
