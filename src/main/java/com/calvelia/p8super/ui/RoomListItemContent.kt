package com.calvelia.p8super.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvelia.p8super.data.RoomOut

/**
 * 房间列表的每一项：房间行加一条缩进的分隔线。
 */
internal fun roomListItemContent(
    items: List<RoomOut>,
    onOpen: (RoomOut) -> Unit,
    confirmRoom: MutableState<RoomOut?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val openAction = remember(onOpen, item) { OpenRoomAction(onOpen, item) }
    val confirmAction = remember(item) { ConfirmRoomAction(item, confirmRoom) }
    RoomRow(
        item,
        openAction,
        confirmAction,
    )
    HorizontalDivider(
        modifier = Modifier.padding(start = 74.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
    )
}
