/*
 * Serializable result holding ok and pinned flags; fields missing from the input decode as ok true
 * and pinned false.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class ChannelPinOut(
    val ok: Boolean = true,
    val pinned: Boolean = false,
)
