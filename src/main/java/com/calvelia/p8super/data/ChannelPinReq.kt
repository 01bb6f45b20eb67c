/*
 * Internal serializable body whose pinned flag has no default, so every instance and every decoded
 * input must supply it.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ChannelPinReq(
    val pinned: Boolean,
)
