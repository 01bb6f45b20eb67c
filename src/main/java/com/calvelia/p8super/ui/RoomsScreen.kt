/*
 * Renders the conversation list and the group-application dialog. RoomsScreen shows a top bar with
 * the room count and an apply button, an optional error line, and then either an empty or loading
 * message or a lazy list built by roomListItemContent. A room awaiting confirmation is held in
 * confirmRoom, and while it is set a dialog asks before leaving or deleting. RoomRow draws one
 * conversation. GroupApplyDialog sends a name and purpose through onApply and lists earlier
 * applications.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.GroupApplicationOut
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.i18n.LText

/** 房间页：会话列表；群聊可退出、私聊可删除（先确认）；顶栏可申请建群。 */
@Composable
fun RoomsScreen(
    rooms: List<RoomOut>,
    loading: Boolean,
    error: String?,
    onOpen: (RoomOut) -> Unit,
    onLeave: (RoomOut) -> Unit,
    onDelete: (RoomOut) -> Unit,
    onApplyGroup: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Holds the room whose leave or delete awaits confirmation, and null means no dialog is shown.
    // Because it is remembered, it survives recomposition.
    val confirmRoom = remember { mutableStateOf<RoomOut?>(null) }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LText("房间", color = colors.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            LText("  ${rooms.size}", color = colors.onSurfaceVariant, fontSize = 12.5.sp)
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onApplyGroup,
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) { LText("申请建群", fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp) }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.2f))
        // The error line sits above the list rather than replacing it, so rooms already loaded
        // stay visible.
        if (error != null) {
            LText(error, color = colors.error, fontSize = 12.5.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp))
        }
        if (rooms.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An empty list reads as loading while loading is true and as having no
                // conversations otherwise. A non-empty list is shown even during loading.
                LText(if (loading) "加载中…" else "还没有会话", color = colors.onSurfaceVariant, fontSize = 15.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by room id, so a row keeps its state when rooms are reordered.
                // The lazy list needs unique keys, so two rooms with the same id would break it.
                val key = RoomListItemKey({ (it as RoomOut).id }, rooms)
                // Every row shares one content type via RoomListNullKey. confirmRoom is handed to
                // the row builder, the only shown code besides the dialog that receives it.
                items(
                    rooms.size,
                    key = { i -> key(i)!! },
                    contentType = RoomListItemContentType(RoomListNullKey, rooms),
                    itemContent = roomListItemContent(rooms, onOpen, confirmRoom),
                )
            }
        }
    }

    // The dialog is composed outside the Column and only while a room is pending. A type of
    // exactly "group" picks the leave wording and action, and any other type picks delete.
    confirmRoom.value?.let { room ->
        val isGroup = room.type == "group"
        val name = roomDisplayName(room)
        // Confirming clears confirmRoom first and then calls onLeave or onDelete once with the
        // room captured here. Dismissing, tapping outside or cancelling only clears it.
        AlertDialog(
            onDismissRequest = { confirmRoom.value = null },
            title = { LText(if (isGroup) "退出群聊" else "删除会话") },
            text = { LText(if (isGroup) "确定退出「$name」？" else "确定删除与「$name」的会话？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRoom.value = null
                    if (isGroup) onLeave(room) else onDelete(room)
                }, content = roomListActionLabel(isGroup))
            },
            dismissButton = { TextButton(onClick = { confirmRoom.value = null }) { LText("取消") } },
        )
    }
}

/** 一行会话：头像、名称、最后一条消息、未读数，右侧退出/删除。 */
@Composable
internal fun RoomRow(room: RoomOut, onOpen: () -> Unit, onConfirm: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val name = roomDisplayName(room)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar is the first character of the display name, or nothing for an empty name.
            // Group rooms use the tertiary colour and all others the primary colour.
            LText(name.take(1), color = if (room.type == "group") colors.tertiary else colors.primary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            LText(name, color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null last message shows as empty, and line breaks become spaces so the preview
            // fits its single line: a two-line body shows as one line with a space where the break
            // was.
            LText(room.lastBody.orEmpty().replace("\n", " "), color = colors.onSurfaceVariant, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge appears only for a positive unread count and caps its text at 99+, so 7 shows
        // as 7 and 150 as 99+.
        if (room.unread > 0) {
            Box(
                Modifier.heightIn(min = 18.dp).clip(CircleShape).background(colors.error).padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) { LText(if (room.unread > 99) "99+" else room.unread.toString(), color = colors.onError, fontSize = 10.5.sp) }
        }
        // The trailing button calls onConfirm rather than leaving or deleting directly. Its label
        // depends on whether the type is "group".
        TextButton(onClick = onConfirm, content = roomListActionLabel(room.type == "group"))
    }
}

/** 申请建群：填群名和用途提交，下面列出我的申请及审核状态。 */
@Composable
fun GroupApplyDialog(
    apps: List<GroupApplicationOut>,
    error: String?,
    onApply: (String, String, (Boolean) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The typed name and purpose live only inside this dialog, so they reset when it leaves
    // composition.
    val title = remember { mutableStateOf("") }
    val purpose = remember { mutableStateOf("") }
    // Submitting passes both texts and a result callback to onApply, with no checks here. On true
    // both fields are cleared and the list is refreshed, and on false the text stays for another
    // try.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LText("申请建群") },
        text = {
            Column {
                // Each edit is cut to its first 40 characters, so a pasted 50-character name keeps
                // only 40. The purpose field below is cut at 300.
                OutlinedTextField(title.value, { title.value = it.take(40) }, singleLine = true,
                    placeholder = { LText("群名") }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(purpose.value, { purpose.value = it.take(300) },
                    placeholder = { LText("用途（至少 4 个字）") }, modifier = Modifier.fillMaxWidth())
                if (error != null) LText(error, color = colors.error, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                if (apps.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        LText("我的申请", color = colors.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        LText("刷新", color = colors.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onRefresh))
                    }
                    // The height cap keeps a long list scrolling inside the dialog instead of
                    // growing it. Rows are keyed by application id.
                    LazyColumn(Modifier.heightIn(max = 200.dp)) {
                        items(apps.size, key = { apps[it].id }) { i ->
                            val a = apps[i]
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                LText(a.title, fontSize = 13.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                LText(a.statusLabel, color = colors.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onApply(title.value, purpose.value) { ok ->
                    if (ok) { title.value = ""; purpose.value = ""; onRefresh() }
                }
            }) { LText("提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { LText("关闭") } },
    )
}
