/*
 * Offers a "Transfer" button, enabled only while transferTarget holds an id; a click closes the
 * transfer state, clears the selection and passes the saved id to onTransferOwner.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MembersSheetTransferButton(
    onTransferOwner: (Int) -> Unit,
    transferTarget: MutableState<Int?>,
    transferOpen: MutableState<Boolean>,
) {
    val enabled = transferTarget.value != null
    TextButton(
        onClick = {
            val targetId = transferTarget.value
            transferOpen.value = false
            transferTarget.value = null
            if (targetId != null) onTransferOwner(targetId)
        },
        enabled = enabled,
    ) {
        Text("Transfer")
    }
}
