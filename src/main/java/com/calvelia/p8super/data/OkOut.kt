/*
 * Serializable success flag and removed count; missing fields decode as false and 0.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class OkOut(
    val ok: Boolean = false,
    val removed: Int = 0,
)
