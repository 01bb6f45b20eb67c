/*
 * Refreshes the room list, marks it loaded, and keeps the open chat room in step with its
 * refreshed entry.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

internal suspend fun AppViewModel.loadRooms(t: String) {
    when (val r = P8SuperApi.listRooms(t)) {
        is ApiResult.Ok -> {
            roomsLoadedOnce = true
            if (_rooms.value != r.value.rooms) _rooms.value = r.value.rooms
            // A room missing from the new list is left unchanged; an equal one isn't rewritten.
            _chatRoom.value?.let { cur -> r.value.rooms.firstOrNull { it.id == cur.id }?.let { if (it != cur) _chatRoom.value = it } }
            _roomsError.value = null
        }
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> _roomsError.value = r.message
    }
    _roomsLoading.value = false
}
