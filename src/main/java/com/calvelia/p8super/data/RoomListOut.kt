/*
 * Serializable wrapper holding a list of RoomOut values.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when the rooms field is missing.
 */
@Serializable data class RoomListOut(val rooms: List<RoomOut> = emptyList())
