/*
 * Confirm button of the relinquish-ownership dialog: it clears relinquishConfirm to close the
 * dialog, then calls onRelinquishOwner.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RelinquishOwnerButton(
    onRelinquishOwner: () -> Unit,
    relinquishConfirm: MutableState<Boolean>,
) {
    TextButton(onClick = {
        relinquishConfirm.value = false; onRelinquishOwner() }) { RelinquishConfirmLabel() }
}
