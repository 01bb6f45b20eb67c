/*
 * Renders the dismiss button of the leave-channel confirmation, which only clears the shared
 * leaveConfirmState flag and leaves the channel untouched.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PostListCancelButton(
    private val leaveConfirmState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { setPostListLeaveConfirm(leaveConfirmState, false) }) { CancelLabel() }
    }
}
