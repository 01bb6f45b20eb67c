/*
 * Renders the button that confirms leaving the channel. It shares leaveConfirmState with
 * PostListCancelButton, and the flag is cleared before onLeaveChannel runs, so the prompt is
 * already closed whatever the callback does.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 确认退出频道：先关闭确认框，再调用 onLeaveChannel。
internal class PostListLeaveButton(
    private val onLeaveChannel: () -> Unit,
    private val leaveConfirmState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { setPostListLeaveConfirm(leaveConfirmState, false); onLeaveChannel() }
        ) { LeaveChannelLabel() }
    }
}
