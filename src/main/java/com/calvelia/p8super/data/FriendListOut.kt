/*
 * Serializable wrapper for a list of FriendOut, which decodes to an empty list when friends is
 * missing.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable data class FriendListOut(val friends: List<FriendOut> = emptyList())
