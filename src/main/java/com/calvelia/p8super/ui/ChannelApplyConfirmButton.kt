/*
 * Draws the confirm button of the channel application dialog from MutableState fields it shares
 * with the rest of the dialog, so it reads and writes the same title, purpose, kind, group,
 * history and busy values. On the history page it only flips showHistory back. Otherwise it checks
 * the form, sets busy and calls onSubmit with a done callback that clears busy.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 对话框确认按钮：历史页时用于关闭历史，申请页时用于提交申请。 */
class ChannelApplyConfirmButton(
    private val onSubmit: (title: String, purpose: String, kind: String, targetRoomId: Int?, done: (Boolean) -> Unit) -> Unit,
    private val kind: MutableState<String>,
    private val targetGroup: MutableState<Int?>,
    private val showHistory: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val purpose: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * The confirm button has two roles. On the history page it only closes history. On the apply
     * page it submits.
     */
    @Composable
operator fun invoke() {
        // Every field is a MutableState read during composition, so a change to any of them
        // recomposes the button and re-evaluates enabled. For example, a title of A with a purpose
        // of abc stays disabled until a fourth purpose character is typed.
        if (showHistory.value) {
            TextButton(onClick = { showHistory.value = false }) { Text("确定") }
        } else {
            // Submitting needs a non-blank title, a purpose of at least 4 characters (spaces
            // count), no request in flight, and a chosen group when kind is "group".
            val enabled = title.value.isNotBlank() && purpose.value.length >= 4 && !busy.value &&
                (kind.value != "group" || targetGroup.value != null)
            // busy is set before onSubmit and cleared only by its done callback, whatever Boolean
            // is passed. Meanwhile the button is disabled and shows a spinner. targetRoomId is
            // null unless kind is "group".
            TextButton(
                enabled = enabled,
                onClick = {
                    busy.value = true
                    onSubmit(title.value, purpose.value, kind.value,
                        if (kind.value == "group") targetGroup.value else null) { busy.value = false }
                },
            ) { if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("提交") }
        }
    }
}
