/*
 * Renders the role dialog's confirm button: a tap sets the shared busy state, passes the name and
 * a blank-to-null suffix to onConfirm, and the completion lambda handed to onConfirm clears busy
 * again.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/**
 * 创建/编辑角色对话框的确认按钮。名字为空或提交中时禁用;提交期间置 busy,回调返回后复位。
 */
class EditRoleConfirmContent(
    private val onConfirm: (String, String?, (Boolean) -> Unit) -> Unit,
    private val name: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val suffix: MutableState<String>,
    private val isCreate: Boolean
) {
    @Composable
    operator fun invoke() {
        // A blank name or a pending submit disables the button, which blocks repeat taps until the
        // completion lambda runs.
        val canConfirm = !nameOf(name).isBlank() && !isBusy(busy)
        TextButton(
            onClick = {
                setBusy(busy, true)
                onConfirm(
                    nameOf(name),
                    suffixOf(suffix).ifBlank { null }
                ) { setBusy(busy, false) }
            },
            enabled = canConfirm,
        ) { LText(if (isBusy(busy)) "保存中…" else if (isCreate) "创建" else "保存", fontSize = 13.sp) }
    }
}
