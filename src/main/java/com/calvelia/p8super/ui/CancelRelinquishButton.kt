/*
 * Cancel button of the relinquish-ownership dialog; it only clears relinquishConfirm, which closes
 * the dialog without calling any owner callback.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelRelinquishButton(relinquishConfirm: MutableState<Boolean>) {
    TextButton(onClick = { relinquishConfirm.value = false }) { RelinquishCancelLabel() }
}
