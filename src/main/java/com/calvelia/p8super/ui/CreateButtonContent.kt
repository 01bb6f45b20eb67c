/*
 * Submit button of the compose form: it passes the current draft to onCreate and sets creating
 * until the callback reports back; on success it closes the form and empties the draft.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CreateButtonContent(
    onCreate: (String, (Boolean) -> Unit) -> Unit,
    draft: MutableState<String>, creating: MutableState<Boolean>, composing: MutableState<Boolean>,
) {
    // It is enabled only for a non-blank draft and while no request is pending, which blocks a
    // second submit during the first.
    TextButton(
        onClick = {
            val title = draft.value
            creating.value = true
            onCreate(title) { ok ->
                creating.value = false
                // On failure the form stays open with the draft kept, so the user can edit and
                // resubmit.
                if (ok) { composing.value = false; draft.value = "" }
            }
        },
        enabled = draft.value.isNotBlank() && !creating.value,
        content = { CreateLabel(creating) },
    )
}
