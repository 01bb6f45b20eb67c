/*
 * Wraps a list of channels; a missing channels key decodes as an empty list.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class ChannelListOut(
    val channels: List<ChannelOut> = emptyList(),
)
