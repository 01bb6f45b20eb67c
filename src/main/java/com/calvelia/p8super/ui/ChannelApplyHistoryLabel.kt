package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.ChannelApplicationOut
import com.calvelia.p8super.i18n.LText

/** "历史" 按钮文案（有记录时带计数）。 */
class ChannelApplyHistoryLabel(
    private val applications: List<ChannelApplicationOut>,
) {
    /**
     * The count appears only for a non-empty list. For example, 3 records give 历史(3) and none give
     * plain 历史.
     */
    @Composable
operator fun RowScope.invoke() { LText("历史" + if (applications.isNotEmpty()) "(${applications.size})" else "", fontSize = 12.5.sp) }
}
