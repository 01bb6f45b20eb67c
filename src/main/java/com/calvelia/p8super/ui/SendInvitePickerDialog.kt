/*
 * Shows a modal picker of the caller's friends as recipients for an invite code. Tapping a row
 * passes that friend to onPick, while tapping outside or pressing the single close button calls
 * onDismiss. The dialog keeps no state and never hides itself, so the caller must stop composing
 * it after either callback.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.FriendOut
import com.calvelia.p8super.i18n.LText

/** 我的好友里选谁发送邀请码（kind 为 ai 的会被过滤掉）。 */
@Composable
fun SendInvitePickerDialog(
    friends: List<FriendOut>,
    onDismiss: () -> Unit,
    onPick: (FriendOut) -> Unit
) {
    // The filter reruns on every recomposition. If it leaves nothing, either because there are no
    // friends or because every entry is "ai", the body shows the hint text instead of a list.
    val candidates = friends.filter { it.kind != "ai" }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {},
        text = {
            Column {
                LText("选择要发送邀请码的好友（通过 App 内私聊发送）",
                      color = MaterialTheme.colorScheme.onSurfaceVariant,
                      fontSize = 11.5.sp)
                Spacer(Modifier.height(8.dp))
                if (candidates.isEmpty()) {
                    LText("还没有好友，去「好友」页扫码添加",
                          color = MaterialTheme.colorScheme.onSurfaceVariant,
                          fontSize = 12.5.sp)
                } else {
                    // With the 320 dp cap and 50 dp rows, about six rows fit (320 / 50 = 6.4)
                    // before the list scrolls inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Keying on accountId keeps each row tied to its friend when the list
                        // changes. Two candidates with the same accountId would make LazyColumn
                        // throw.
                        items(candidates, key = { it.accountId }) { f ->
                            Row(Modifier.fillMaxWidth().height(50.dp).clickable { onPick(f) }
                                .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) gives the text column the row's full remaining width,
                                // so long labels end in an ellipsis instead of overflowing.
                                Column(Modifier.weight(1f)) {
                                    LText(f.displayLabel, color = MaterialTheme.colorScheme.onSurface,
                                          fontSize = 14.sp, maxLines = 1,
                                          overflow = TextOverflow.Ellipsis)
                                    // The email line appears only when non-blank, and both lines
                                    // share the fixed 50 dp row height.
                                    if (f.email.isNotBlank()) {
                                        LText(f.email, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                              fontSize = 10.5.sp, maxLines = 1,
                                              overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { LText("关闭") } },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
