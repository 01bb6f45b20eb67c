package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.calvelia.p8super.i18n.LText

/** 房间操作按钮文字：群聊为“退出”，否则为“删除”。 */
internal fun roomListActionLabel(isGroup: Boolean): @Composable RowScope.() -> Unit = {
    LText(if (isGroup) "退出" else "删除", color = MaterialTheme.colorScheme.error)
}
