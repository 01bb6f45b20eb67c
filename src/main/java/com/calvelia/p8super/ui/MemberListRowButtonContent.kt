/*
 * Draws the label inside a member-list row button, choosing both its text and its colour from
 * whether the member is a group admin: admins get the error colour and everyone else gets the
 * primary colour, at a small fixed font size.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.i18n.LText

internal class MemberListRowButtonContent(private val m: MemberOut) {
    @Composable
    operator fun invoke(scope: RowScope) {
        run {
            LText(
                text = if (m.isAdminGroup) "\u64a4\u9500\u7ba1\u7406\u5458" else "\u8bbe\u4e3a\u7ba1\u7406\u5458",
                fontSize = 10.5.sp,
                color = if (m.isAdminGroup) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
