/*
 * Renders the member-count content of a row: a 16 dp people icon, a 3 dp gap and a small text with
 * the count. All three use the theme's onSurfaceVariant colour. The count is fixed when the
 * instance is built, so a changed count needs a new instance.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.i18n.LText

internal class ChatScreenMemberCount(
    private val humanMemberCount: Int,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Icon(
            Icons.Default.People,
            L10n.t("群成员"),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(3.dp))
        // The count is joined to the prefix by string concatenation, so a count of 12 gives "成员
        // 12"; zero or negative values are shown as they are.
        LText(
            "成员 " + humanMemberCount,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
