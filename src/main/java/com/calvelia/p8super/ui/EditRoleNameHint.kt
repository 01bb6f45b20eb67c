/*
 * Shows a preview of the full role name, the entered name followed by nameSuffix, read again from
 * the name state whenever the hint recomposes.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.i18n.LText

/**
 * 提示名字加后缀后的完整名字;名字为空时以「我的」代替。
 */
class EditRoleNameHint(
    private val nameSuffix: String,
    private val name: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val n = nameOf(name)
        LText("完整名字会是「${n.ifBlank { "我的" }}$nameSuffix」", fontSize = 10.5.sp)
    }
}
