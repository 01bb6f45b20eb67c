/*
 * Carries one sequence number as JSON under the key seq.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ReadReq(val seq: Int)
