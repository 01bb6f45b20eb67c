/*
 * A no-argument callback that passes its fixed room to the onOpen handler.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.RoomOut

/** 打开房间的点击回调。 */
internal class OpenRoomAction(
    private val onOpen: (RoomOut) -> Unit,
    private val room: RoomOut,
) : () -> Unit {
    override fun invoke() = onOpen(room)
}
