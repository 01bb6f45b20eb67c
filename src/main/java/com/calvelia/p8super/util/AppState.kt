package com.calvelia.p8super.util

import android.content.Context

/**
 * Process-wide UI flags used to decide whether a notification should be shown.
 *
 * - inForeground  : whether the app is currently in the foreground.
 * - currentRoomId : id of the room currently open, or null when no room is open.
 */
object AppState {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile var inForeground: Boolean = false
    /**
     * While null, shouldNotify returns true for every room.
     */
    @Volatile var currentRoomId: Int? = null

    /** False only while the app is in the foreground with this room open. */
    fun shouldNotify(roomId: Int): Boolean =
        if (inForeground && currentRoomId == roomId) false else true

    /** Application context; must be set before it is read. */
    @Volatile lateinit var appContext: Context
}
