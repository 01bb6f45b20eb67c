/*
 * Renders the claim-owner dialog's cancel action as a composable callable object: a click only
 * sets the shared claimConfirmState to false through setMembersSheetClaimConfirm, so ownership is
 * left unchanged.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle

import com.calvelia.p8super.R
import com.calvelia.p8super.i18n.LText

/** Dismiss button of the claim-owner dialog. */
internal class MembersSheetCancelButton(
    private val claimConfirmState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { setMembersSheetClaimConfirm(claimConfirmState, false) }) {
            LText(
                stringResource(R.string.action_cancel),
                style = TextStyle.Default
            )
        }
    }
}
