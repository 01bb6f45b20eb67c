/*
 * Shows a small cancel label through an invoke operator that only works inside a row's content
 * scope.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.LText

object ChatScreenCancelLabel {
    @Composable
    operator fun RowScope.invoke() {
        LText(
            "取消",
            fontSize = 11.5.sp,
        )
    }
}
