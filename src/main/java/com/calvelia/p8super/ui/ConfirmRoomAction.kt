/*
 * A no-argument callback that, when invoked, writes its fixed room into the given mutable state.
 */
package com.calvelia.p8super.ui

import androidx.compose.runtime.MutableState

import com.calvelia.p8super.data.RoomOut

internal class ConfirmRoomAction(
    private val room: RoomOut,
    private val state: MutableState<RoomOut?>,
) : () -> Unit {
    override fun invoke() {
        state.value = room
    }
}
