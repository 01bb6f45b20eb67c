/*
 * Renders one row of the role list by passing RoleRow the role at index and four action objects
 * built for that role, with the editing and deleting states passed through.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calvelia.p8super.data.AiRoleOut

/**
 * 角色列表中单行的内容:按 index 取角色,并为该行生成打开任务/记忆、编辑、删除回调。
 */
class RoleItemContent(
    private val items: List<AiRoleOut>,
    private val onOpenTasks: (AiRoleOut) -> Unit,
    private val onOpenMemory: (AiRoleOut) -> Unit,
    private val onEditStarted: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val r = items[index]
        // Each action is remembered and keyed on its inputs, so it stays the same object across
        // recompositions until the role or its callback changes.
        RoleRow(
            r,
            remember(onOpenTasks, r) { RoleOpenTasks(onOpenTasks, r) },
            remember(onOpenMemory, r) { RoleOpenMemory(onOpenMemory, r) },
            remember(onEditStarted, r) { RoleStartEdit(onEditStarted, r, editing) },
            remember(r) { RoleDelete(r, deleting) },
        )
    }
}
