/*
 * Serializable request body holding an instruction and an optional title that defaults to null.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable internal data class AiWriteReq(val instruction: String, val title: String? = null)
