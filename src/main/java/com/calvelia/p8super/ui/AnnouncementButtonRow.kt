/*
 * Shows a row of announcement actions: a clear button and a cancel button, both of which end
 * editing by setting annEditing to false.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calvelia.p8super.i18n.LText

@Composable
internal fun AnnouncementButtonRow(
    announcement: String?,
    onSaveAnnouncement: (String) -> Unit,
    annDraft: MutableState<String>,
    annEditing: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, modifier = Modifier, verticalAlignment = Alignment.Top) {
        // Clearing is offered only when there is a draft or a saved announcement
        if (!annDraft.value.isBlank() || (announcement != null && !announcement.isBlank())) {
            TextButton(onClick = { clearAnnouncement(onSaveAnnouncement, annDraft, annEditing) }) {
                LText("清空公告", modifier = Modifier)
            }
        }
        // Cancel saves nothing and leaves annDraft as it is, so the unsaved text is still there if
        // editing is reopened.
        TextButton(onClick = {
            annEditing.value = false
        }) {
            LText("取消", modifier = Modifier)
        }
    }
}

/**
 * Clearing empties the local draft, then saves an empty string through onSaveAnnouncement, so the
 * stored announcement is wiped too before editing ends.
 */
private fun clearAnnouncement(
    onSaveAnnouncement: (String) -> Unit,
    annDraft: MutableState<String>,
    annEditing: MutableState<Boolean>,
) {
    annDraft.value = ""
    onSaveAnnouncement.invoke("")
    annEditing.value = false
}
