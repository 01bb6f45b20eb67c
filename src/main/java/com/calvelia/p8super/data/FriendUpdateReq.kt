/*
 * Serializable payload holding only an optional alias, which is null when not given.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FriendUpdateReq(
    val alias: String? = null,
)
