/*
 * Shows the management panel for one friend: an identifying line, then tappable rows that either
 * hand the friend to the alias editor or call the view model. Every row ends by clearing
 * managedFriend, which closes the panel. The caller owns both MutableState holders; this
 * composable only writes to them.
 */
package com.calvelia.p8super

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.i18n.LText
import com.calvelia.p8super.ui.AppViewModel

// —— 好友管理面板：邮箱/uid + 改备注/拉黑/删除 ——
@Composable
internal fun FriendManageSheet(
    friend: FriendOut,
    viewModel: AppViewModel,
    aliasEditing: MutableState<FriendOut?>,
    managedFriend: MutableState<FriendOut?>,
) {
    // In each row, clickable comes before padding, so the padded area is part of the tap target.
    // fillMaxWidth makes the whole row width tappable.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 显示邮箱，为空时退回 uid
        LText(
            friend.email.ifBlank { friend.uid },
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        // AI 好友不能改备注或拉黑
        if (friend.kind != "ai") {
            LText("改备注",
                Modifier.fillMaxWidth().clickable {
                    // Hands this friend to the alias editor and clears managedFriend, which closes
                    // this panel.
                    aliasEditing.value = friend
                    managedFriend.value = null
                }.padding(vertical = 10.dp), fontSize = 14.sp)
            // The label is read from the friend as composed, so it always names the action the tap
            // will send.
            LText(if (friend.blocked) "解除拉黑" else "拉黑（双方不能私信）",
                Modifier.fillMaxWidth().clickable {
                    // Sends the inverse of the blocked flag this panel was composed with, so each
                    // tap toggles it.
                    viewModel.setFriendBlocked(friend.accountId, !friend.blocked)
                    managedFriend.value = null
                }.padding(vertical = 10.dp), fontSize = 14.sp)
        }
        // Removal has no kind check, so this row also appears for AI friends.
        LText("删除好友",
            Modifier.fillMaxWidth().clickable {
                // Like the other actions, removal also clears managedFriend to close the panel.
                viewModel.removeFriend(friend.accountId)
                managedFriend.value = null
            }.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
    }
}
