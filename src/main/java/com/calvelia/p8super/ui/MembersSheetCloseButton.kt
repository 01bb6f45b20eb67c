/*
 * Shows a "Close" text button whose click only sets the caller-owned transferOpen state to false,
 * leaving any selected target untouched.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MembersSheetCloseButton(
    transferOpen: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            transferOpen.value = false
        },
    ) {
        Text("Close")
    }
}
