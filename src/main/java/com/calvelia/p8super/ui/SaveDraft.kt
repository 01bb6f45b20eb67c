/*
 * Stores the current input text as the draft of a room.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calvelia.p8super.data.DraftStore

internal suspend fun saveDraft(
    roomId: Int,
    input: MutableState<TextFieldValue>,
): Unit {
    // Room ids of zero or below never get a saved draft.
    if (roomId > 0) {
        // The text is stored even when empty.
        DraftStore.set(roomId, input.value.text)
    }
}
