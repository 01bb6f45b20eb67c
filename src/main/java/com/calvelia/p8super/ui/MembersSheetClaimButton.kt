/*
 * Renders the claim-owner dialog's confirm action as a composable callable object that shares
 * claimConfirmState with the cancel button.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle

import com.calvelia.p8super.R
import com.calvelia.p8super.i18n.LText

/** Confirm button of the claim-owner dialog: closes the dialog, then claims ownership. */
internal class MembersSheetClaimButton(
    private val onClaimOwner: () -> Unit,
    private val claimConfirmState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The confirm flag is cleared before onClaimOwner runs, so the dialog state is reset even
        // if the claim callback fails.
        TextButton(onClick = { setMembersSheetClaimConfirm(claimConfirmState, false); onClaimOwner() }) {
            LText(
                stringResource(R.string.chat_claim_owner_action),
                style = TextStyle.Default
            )
        }
    }
}
