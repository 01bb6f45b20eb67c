/*
 * Builds the channel application dialog in two overloads. Both use an AlertDialog whose body
 * switches between an application form and a history list of ChannelApplicationOut records. The
 * first overload only holds the remembered state (history flag, text fields, kind, target group
 * and busy). It passes those state objects to helper composables, so the helpers and the dialog
 * buttons read and write the same values. The second overload draws everything inline: visibility
 * radio buttons, an optional group picker, two free-text fields, and a history list tagged by
 * StatusChip. In the second overload busy clears only when the caller invokes the done callback
 * handed to onSubmit.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.i18n.LText

/** 可见性档位的短名（单选项文案）。 */
private val DOWNSTREAM_SHORT: Map<String, String> = mapOf(
    "private" to "仅自己",
    "group" to "群成员",
    "friends" to "好友",
    "invite" to "受邀者",
)

/**
 * 频道申请对话框：表单 / 申请历史两页（ChannelApplyDialogContent），确认键提交或退出历史
 * （ChannelApplyConfirmButton），历史键切换两页（ChannelApplyHistoryLabel）。onSubmit 与 applyChannel 同形。
 */
@Composable
fun ChannelApplyDialog(
    applications: List<ChannelApplicationOut>,
    groups: List<Pair<Int, String>>,
    errorText: String?,
    onDismiss: () -> Unit,
    onSubmit: (title: String, purpose: String, kind: String, targetRoomId: Int?, done: (Boolean) -> Unit) -> Unit,
) {
    // These MutableState holders are passed as objects rather than values, so writes made inside
    // ChannelApplyDialogContent or ChannelApplyConfirmButton recompose this dialog too; kind
    // starts at "private" and targetGroup at null.
    val showHistory = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val purpose = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("private") }
    val targetGroup = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Outside taps and back presses do nothing while busy is true; the level list handed to the
    // content fixes the order "invite", "friends", "private", "group".
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { LText("申请频道") },
        text = {
            ChannelApplyDialogContent(applications, groups, errorText, showHistory, title, purpose,
                listOf("invite", "friends", "private", "group"), kind, targetGroup)
        },
        confirmButton = { ChannelApplyConfirmButton(onSubmit, kind, targetGroup, showHistory, title, purpose, busy)() },
        dismissButton = {
            Row {
                // Each press flips showHistory, so the same button both opens and leaves the
                // history page.
                TextButton(onClick = { showHistory.value = !showHistory.value }) { with(ChannelApplyHistoryLabel(applications)) { invoke() } }
                // Cancel is disabled while busy, matching the guarded onDismissRequest above.
                TextButton(onClick = onDismiss, enabled = !busy.value) { LText("取消") }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** 申请历史单行（ChannelApplyHistoryItem 的一行）。 */
@Composable
internal fun LazyItemScope.ChannelApplicationRow(application: ChannelApplicationOut, groups: List<Pair<Int, String>>) {
    // Wraps the single application in a one-element list, so index 0 inside
    // ChannelApplyHistoryItem is always this application.
    with(ChannelApplyHistoryItem(listOf(application), groups)) { invoke(0) }
}

// ChannelApplyDialog:备案申请对话框。
// applications=申请历史(以「审核中/未通过/已通过」状态 chip 展示)。
@Composable
fun ChannelApplyDialog(
    applications: List<ChannelApplicationOut>,
    name: String,
    groups: List<Pair<Int, String>> = emptyList(), // 可绑定的群(id, 名称)
    visibility: String = "private",                // 预选目标可见性
    initialGroupId: Int? = null,                   // 预选绑定群
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, Int?, (Boolean) -> Unit) -> Unit,
) {
    // A successful submit clears motivation but leaves desc as typed.
    var motivation by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // 可见性取自调用方预选
    var vis by remember(visibility) { mutableStateOf(visibility) }
    // busy is true from the moment submit is pressed until onSubmit calls its done callback; while
    // true, the submit button is disabled and outside dismissal is ignored.
    var busy by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf(false) }   // false=填表 / true=历史
    // This order sets the radio buttons left to right; a key missing from DOWNSTREAM_SHORT would
    // show its raw key as the label.
    val downstreamLevels = listOf("private", "group", "friends", "invite")
    // Keyed on initialGroupId, so a new preselected group from the caller replaces any pick made
    // in the dropdown; vis resets the same way when visibility changes.
    var groupId by remember(initialGroupId) { mutableStateOf(initialGroupId) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { LText("申请加入") },
        text = {
            val allowGroups = groups.isNotEmpty()
            Column {
                // The caller's name is shown in corner brackets above both pages.
                LText("「$name」", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (viewing) {
                    // An empty list shows a placeholder text instead of an empty LazyColumn.
                    if (applications.isEmpty()) {
                        LText("暂无申请记录", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        LazyColumn {
                            // reversed() puts the last element of applications at the top; ids
                            // serve as lazy keys and must be unique, since Compose rejects
                            // duplicate keys within one list.
                            items(applications.reversed(), key = { it.id }) { a ->
                                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        LText(a.status, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        Spacer(Modifier.width(8.dp))
                                        // The raw status string and its localized chip appear side
                                        // by side.
                                        StatusChip(a.status)
                                    }
                                    // A null starLevel counts as 0 and the count is clamped to
                                    // 0..5, so 3 gives three stars, 9 gives five and -1 gives
                                    // none.
                                    val star = " ⭐".repeat((a.starLevel ?: 0).coerceIn(0, 5))
                                    LText("放行角色:${a.downstreamRole ?: "?"}$star", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    LText("审批人:${a.reviewerUsername ?: "管理员"}", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    // Empty parts are dropped before joining: community "A" with
                                    // an empty sub-square yields "A", both set yields "A / B", and
                                    // both empty hides the line.
                                    val comm = listOf(a.communityName, a.subSquareName).filter { it.isNotEmpty() }.joinToString(" / ")
                                    if (comm.isNotEmpty()) LText(comm, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    // A missing createdAt is still passed to fmtDate, as an empty
                                    // string.
                                    LText(fmtDate(a.createdAt ?: ""), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    if (!a.reason.isNullOrEmpty()) LText(a.reason ?: "", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                } else {
                    // Tapping either the whole row or its radio button selects that level.
                    Row {
                        for (v in downstreamLevels) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.clickable { vis = v }.padding(end = 14.dp)) {
                                RadioButton(selected = vis == v, onClick = { vis = v })
                                LText(DOWNSTREAM_SHORT[v] ?: v, fontSize = 12.sp)
                            }
                        }
                    }
                    // 绑定群(非 private 档+有群可选;private 档不绑群→隐藏;无可选群不显示)
                    if (allowGroups && vis != "private") {
                        // open is remembered inside this branch, so switching to "private" drops
                        // it and the menu starts closed when the picker reappears.
                        var open by remember { mutableStateOf(false) }
                        // A null groupId becomes 0; if no group has id 0, the button reads as
                        // unbound.
                        val sel = (groupId ?: 0)
                        val selName = groups.firstOrNull { it.first == sel }?.second ?: "（无绑定）"
                        Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                            TextButton(onClick = { open = true }) { LText("绑定群：$selName", fontSize = 12.sp) }
                            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                                // Choosing the unbound entry stores null, which the submit step
                                // treats the same as 0.
                                DropdownMenuItem(text = { LText("（无绑定）") }, onClick = { groupId = null; open = false })
                                groups.forEach { g ->
                                    DropdownMenuItem(text = { LText(g.second) }, onClick = { groupId = g.first; open = false })
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = motivation, onValueChange = { motivation = it },
                        modifier = Modifier.fillMaxWidth(), singleLine = false, minLines = 3,
                        label = { LText("申请陈述(可选)") })
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(value = desc, onValueChange = { desc = it },
                        modifier = Modifier.fillMaxWidth(), singleLine = false, minLines = 2,
                        label = { LText("子方阵说明(可选)项目/方向/范围") })
                }
            }
        },
        confirmButton = {
            if (viewing) {
                TextButton(onClick = { viewing = false }) { LText("填写申请") }
            } else {
                // Arguments go out as statement, visibility level, description, group. The group
                // is sent only for non-private levels and only when positive: "friends" with group
                // 7 sends 7, "friends" with null or 0 sends null, and "private" always sends null.
                // Blank texts become "" after trimming. When done(ok) runs, busy clears, and
                // ok=true also empties motivation.
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    val mot = motivation.trim().takeIf { it.isNotEmpty() }
                    val des = desc.trim().takeIf { it.isNotEmpty() }
                    // private 级不绑群;其余档带选中群(0/空→null)
                    val curGroup: Int? = if (vis == "private") null else if ((groupId ?: 0) > 0) groupId else null
                    onSubmit(mot ?: "", vis, des ?: "", curGroup) { ok -> busy = false; if (ok) motivation = "" }
                }) { LText(if (busy) "审核中…" else "提交审核", fontSize = 13.sp) }
            }
        },
        dismissButton = {
            if (viewing) {
                // From the history page this button closes the whole dialog rather than returning
                // to the form.
                TextButton(onClick = onDismiss) { LText("关闭", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            } else {
                // The label shows the size of the applications list as passed in.
                TextButton(onClick = { viewing = true }) { LText("申请记录(${applications.size})", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Maps a status string to a label and a colour. "approved" and "rejected" get their own pair, and
 * every other value, unknown ones included, shows as pending in onSurfaceVariant. The chip draws
 * that colour at 0.18 alpha behind text in the full colour.
 */
@Composable
internal fun StatusChip(status: String) {
    val (label, color) = when (status) {
        "approved" -> "已通过" to Color(0xFF34D399)
        "rejected" -> "未通过" to MaterialTheme.colorScheme.error
        else -> "审核中" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(Modifier.clip(RoundedCornerShape(5.dp)).background(color.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 1.5.dp)) {
        LText(label, color = color, fontSize = 9.5.sp)
    }
}
