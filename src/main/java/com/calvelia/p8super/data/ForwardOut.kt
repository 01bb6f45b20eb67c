/*
 * Decodes a success flag and an optional MessageOut, falling back to false and null when either
 * field is missing.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class ForwardOut(val ok: Boolean = false, val message: MessageOut? = null)
