/*
 * Shows chat settings as a modal bottom sheet with at most two actions. Groups get a member-list
 * row, and every chat gets a leave-or-delete row. Of the many positional parameters, only a
 * handful change what is drawn. The trailing composer and changed pair goes straight to
 * invokeComposable together with the sheet content.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/**
 * 聊天设置面板，由 ChatSettingsSheetContent 按位置调用。只显示调用方给了值的控件：
 * 群成员入口（isGroup、memberCount、onOpenMembers）、退出群聊 / 删除会话（roomId、onLeave）；
 * 关闭走 onDismiss。其余位置只为对上调用方，ChatScreen 传空值。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNUSED_PARAMETER")
internal fun ChatSettingsSheet(
    unusedList1: List<*>,
    unusedList2: List<*>,
    unusedList3: List<*>,
    isGroup: Boolean,
    unusedFlag1: Boolean,
    unusedGetter: () -> Int?,
    unusedAction1: (Int) -> Unit,
    roomId: () -> Int,
    unusedFlag2: Boolean,
    unusedCheck: () -> Boolean,
    onDismiss: () -> Unit,
    onLeave: (Int) -> Unit,
    unusedAction2: (Int) -> Unit,
    onOpenMembers: () -> Unit,
    unusedFlag3: Boolean,
    unusedAction3: (Int, Int) -> Unit,
    unusedFlag4: Boolean,
    memberCount: Int,
    unusedInt1: Int,
    unusedInt2: Int,
    composer: Composer?,
    changed: Int,
) = invokeComposable(composer, changed) {
    // Dismissing the sheet from outside calls only onDismiss. onLeave is reached only through the
    // action row below.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
            // For non-group chats the member row is left out entirely, so memberCount and
            // onOpenMembers are never read.
            if (isGroup) {
                LText("群成员（$memberCount）", fontSize = 15.sp, modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = onOpenMembers).padding(horizontal = 20.dp, vertical = 14.dp))
            }
            // One row either leaves a group or deletes a direct chat, and onLeave gets the id in
            // both cases. onDismiss runs first. roomId is evaluated at tap time, not at
            // composition, so the id is whatever is current when tapped.
            LText(if (isGroup) "退出群聊" else "删除会话", color = MaterialTheme.colorScheme.error, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable { onDismiss(); onLeave(roomId()) }
                    .padding(horizontal = 20.dp, vertical = 14.dp))
        }
    }
}
