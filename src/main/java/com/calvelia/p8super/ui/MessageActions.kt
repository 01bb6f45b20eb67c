/*
 * Renders the long-press actions for one message as a modal bottom sheet, plus a dialog for
 * choosing which room to forward it to. Neither component keeps state of its own. Each choice is
 * passed back through the caller's callbacks, and closing the sheet or dialog goes through
 * onDismiss.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.i18n.LText

/**
 * 长按消息操作：回复 / 转发到其他会话 / 复制文字 / 保存图片 / 撤回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActionSheet(
    message: MessageOut,
    imageUrls: List<String>,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onSaveImage: (String) -> Unit,
    onDismiss: () -> Unit,
    onReply: () -> Unit = {},
    canRevoke: Boolean = false,
    onRevoke: () -> Unit = {},
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        // Revoked messages show a fixed placeholder instead of their body. Otherwise newlines
        // become spaces and the text is cut to 80 characters, so "hi\nthere" previews as "hi
        // there". LText then limits it to two lines with an ellipsis.
        val preview = if (message.revoked) "消息已撤回" else message.body.replace("\n", " ").take(80)
        LText(preview, Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.heightIn(min = 6.dp))
        // A revoked message gets only the preview and no action rows.
        if (!message.revoked) {
            ActionRow("回复", onReply)
            ActionRow("转发到其他会话", onForward)
            // Copy is hidden when the body is empty or only whitespace, as with an image-only
            // message.
            if (message.body.isNotBlank()) ActionRow("复制文字", onCopy)
            if (imageUrls.isNotEmpty()) {
                // The label shows the count when there is more than one image (three URLs give
                // "保存图片（3 张）"), but tapping it still passes only the first URL.
                val label = if (imageUrls.size == 1) "保存图片" else "保存图片（${imageUrls.size} 张）"
                ActionRow(label, {
                    // 只保存第一张
                    onSaveImage(imageUrls.first())
                })
            }
            // canRevoke defaults to false, so callers that omit it never get the revoke row.
            if (canRevoke) ActionRow("撤回", onRevoke)
        }
        }
    }
}

@Composable
private fun ActionRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area covers the padded space around the label.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { LText(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp) }
}

/** 选一个其他会话来转发消息。 */
@Composable
fun ForwardPickerDialog(
    rooms: List<RoomOut>,
    from: String,
    onPick: (RoomOut) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping a room only calls onPick, and this dialog does not close itself. The single button
    // just calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { LText("取消") } },
        title = { LText("转发到") },
        text = {
            if (rooms.isEmpty()) LText("还没有其他会话", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            else LazyColumn(modifier = androidx.compose.ui.Modifier.heightIn(max = 380.dp)) {
                // Rows are keyed by room id, so ids must be unique in rooms. LazyColumn rejects
                // duplicate keys.
                items(rooms, key = { it.id }) { r ->
                    ForwardPickerItem(r, onPick, from = from)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** 转发目标列表的一行：会话名，点击即选中。 */
@Composable
private fun ForwardPickerItem(room: RoomOut, onPick: (RoomOut) -> Unit, from: String) {
    // from appears only in the accessibility click label, not in the visible row.
    Row(
        Modifier.fillMaxWidth().clickable(onClickLabel = "转发 $from 的消息") { onPick(room) }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The room name comes from roomDisplayName and is kept to one line with an ellipsis.
        LText(roomDisplayName(room), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
