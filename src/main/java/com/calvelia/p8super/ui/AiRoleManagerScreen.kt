/*
 * Compose screen that lists a user's AI roles and manages them. AiRoleManagerScreen shows a header
 * with the role count against the quota, an optional error, and a lazy list of RoleRow cards. It
 * owns the create dialog, while each list item keeps its own edit and delete dialog flags. Create
 * and edit both use EditRoleDialog, whose onConfirm passes the name, the bio and a completion
 * callback up to the caller. The dialog is closed only when that callback reports true.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.AiRoleOut
import com.calvelia.p8super.i18n.LText

// —— AI 角色管理：列表 + 配额、新建、编辑、删除，入口到任务 / 记忆 ——

internal fun nameOf(name: MutableState<String>): String = name.value
internal fun suffixOf(suffix: MutableState<String>): String = suffix.value
internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/**
 * A function object bound to one role; invoking it forwards that role to onOpenTasks.
 */
internal class RoleOpenTasks(private val onOpenTasks: (AiRoleOut) -> Unit, private val r: AiRoleOut) : () -> Unit {
    override fun invoke() = onOpenTasks(r)
}

/**
 * Same shape as RoleOpenTasks, but it forwards the role to onOpenMemory.
 */
internal class RoleOpenMemory(private val onOpenMemory: (AiRoleOut) -> Unit, private val r: AiRoleOut) : () -> Unit {
    override fun invoke() = onOpenMemory(r)
}

/** Opens this row's edit dialog. */
internal class RoleStartEdit(
    private val onEditStarted: () -> Unit,
    private val r: AiRoleOut,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * onEditStarted is called first, then editing is set, which makes the item show EditRoleDialog
     * on the next recomposition.
     */
    override fun invoke() { onEditStarted(); editing.value = true }
}

/** Opens this row's delete confirmation. */
internal class RoleDelete(private val r: AiRoleOut, private val deleting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { deleting.value = true }
}

/**
 * One card per role, showing the name, up to two lines of bio, and the action buttons. Callers
 * supply click lambdas already bound to the role, so RoleRow knows nothing about the dialogs.
 */
@Composable
internal fun RoleRow(
    role: AiRoleOut,
    onOpenTasks: () -> Unit,
    onOpenMemory: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Padding applied before clip acts as the outer margin (12 dp at the sides, 5 dp top and
    // bottom). Padding applied after background is the inner spacing of the card surface.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface).padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        LText(role.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // A null, empty or whitespace-only bio shows nothing, not even the spacer.
        role.bio?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(2.dp))
            LText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 2)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenTasks) { LText("任务", fontSize = 12.sp) }
            TextButton(onClick = onOpenMemory) { LText("记忆", fontSize = 12.sp) }
            // The weighted spacer pushes the edit and delete buttons to the right end of the row.
            Spacer(Modifier.weight(1f))
            // 预设角色不能改、不能删
            if (!role.isPreset) {
                TextButton(onClick = onEdit) { LText("编辑", fontSize = 12.sp) }
                TextButton(onClick = onDelete) { LText("删除", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * 我的 AI 角色。onConfirm 的第二个参数是简介（空则 null），完成回调 true 即成功。
 */
@Composable
fun AiRoleManagerScreen(
    roles: List<AiRoleOut>,
    quota: Int,
    error: String?,
    onBack: () -> Unit,
    onCreate: (String, String?, (Boolean) -> Unit) -> Unit,
    onUpdate: (AiRoleOut, String, String?, (Boolean) -> Unit) -> Unit,
    onDelete: (AiRoleOut) -> Unit,
    onOpenTasks: (AiRoleOut) -> Unit,
    onOpenMemory: (AiRoleOut) -> Unit,
    onEditStarted: () -> Unit,
) {
    val creating = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { LText("‹ 返回", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) }
            // Shows the count against the quota; for example, 2 roles with a quota of 3 reads 2/3.
            LText("我的 AI 角色 · ${roles.size}/$quota", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The button is disabled once roles.size reaches quota, and with a quota of 0 it is
            // never enabled. As with editing, onEditStarted runs before the dialog opens.
            TextButton(onClick = { onEditStarted(); creating.value = true }, enabled = roles.size < quota) {
                LText("新建", color = MaterialTheme.colorScheme.primary)
            }
        }
        if (error != null) {
            LText(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        if (roles.isEmpty()) {
            LText("还没有 AI 角色，点「新建」创建一个", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Items are keyed by role id, so each item's remembered flags follow its role when the
            // list changes. Ids must be unique, because Compose rejects duplicate keys.
            items(roles.size, key = { roles[it].id }) { i ->
                // Each row holds its own dialog states.
                val editing = remember { mutableStateOf(false) }
                // These are plain remember calls inside a lazy item, so the flags reset if the
                // item leaves composition, for example when it is scrolled away.
                val deleting = remember { mutableStateOf(false) }
                // RoleItemContent returns a function that is invoked at once with this item scope
                // and the index i.
                RoleItemContent(roles, onOpenTasks, onOpenMemory, onEditStarted, editing, deleting)(this, i)
                // r is read by index on each recomposition, so the dialogs below act on the role
                // currently at position i.
                val r = roles[i]
                if (editing.value) {
                    // The name is prefilled with namePrefix, or with the full name when the prefix
                    // is blank. nameSuffix is passed separately, and false selects edit mode.
                    // done(ok) always runs before editing is cleared, and the dialog stays open
                    // when ok is false.
                    EditRoleDialog(r.namePrefix.ifBlank { r.name }, r.bio ?: "", r.nameSuffix, false,
                        onDismiss = { editing.value = false },
                        onConfirm = { n, bio, done -> onUpdate(r, n, bio) { ok -> done(ok); if (ok) editing.value = false } })
                }
                if (deleting.value) {
                    AlertDialog(
                        onDismissRequest = { deleting.value = false },
                        title = { LText("删除「${r.name}」？") },
                        text = { LText("它的任务和记忆会一起删除。", fontSize = 13.sp) },
                        confirmButton = {
                            TextButton(onClick = { deleting.value = false; onDelete(r) }) {
                                // Confirm clears deleting before calling onDelete(r), and no
                                // result is awaited.
                                LText("删除", color = MaterialTheme.colorScheme.error)
                            }
                        },
                        dismissButton = { TextButton(onClick = { deleting.value = false }) { LText("取消") } },
                    )
                }
            }
        }
    }
    if (creating.value) {
        // Create mode starts with an empty name and bio and uses "·助理" as the suffix. The dialog
        // closes only when onCreate reports ok = true.
        EditRoleDialog("", "", "·助理", true,
            onDismiss = { creating.value = false },
            onConfirm = { n, bio, done -> onCreate(n, bio) { ok -> done(ok); if (ok) creating.value = false } })
    }
}

/**
 * The dialog holds its own name, bio and busy state, seeded once from the initial arguments. Later
 * changes to initialName or initialBio are not picked up while it stays composed.
 */
@Composable
private fun EditRoleDialog(
    initialName: String,
    initialBio: String,
    nameSuffix: String,
    isCreate: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String?, (Boolean) -> Unit) -> Unit,
) {
    val name = remember { mutableStateOf(initialName) }
    val bio = remember { mutableStateOf(initialBio) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { LText(if (isCreate) "新建 AI 角色" else "编辑 AI 角色") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // singleLine keeps the name on one line; the bio field below wraps freely and
                // shows at least two lines.
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true,
                    label = { LText("名字") }, modifier = Modifier.fillMaxWidth())
                // EditRoleNameHint is constructed with the suffix and the live name state, and the
                // result is invoked immediately.
                EditRoleNameHint(nameSuffix, name)()
                OutlinedTextField(value = bio.value, onValueChange = { bio.value = it },
                    label = { LText("简介（可选）") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            }
        },
        confirmButton = { EditRoleConfirmContent(onConfirm, name, busy, bio, isCreate)() },
        dismissButton = { TextButton(onClick = onDismiss) { LText("取消") } },
    )
}
