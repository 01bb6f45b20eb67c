/*
 * Cancel button of the compose form: it closes the form by clearing the composing flag, but taps
 * do nothing while a create request is still in flight.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calvelia.p8super.i18n.LText

@Composable
internal fun CancelButtonContent(creating: MutableState<Boolean>, composing: MutableState<Boolean>) {
    TextButton(
        onClick = { if (!creating.value) composing.value = false },
        content = { LText("取消") },
    )
}
