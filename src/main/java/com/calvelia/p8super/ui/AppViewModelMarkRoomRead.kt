/*
 * Sends one read marker for a room through P8SuperApi, with no local state to update.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.markRoomRead(t: String, roomId: Int, last: Int) {
    // Marks the room read up to message last; the result is ignored.
    P8SuperApi.markRead(t, roomId, last)
}
