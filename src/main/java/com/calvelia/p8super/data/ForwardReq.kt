/*
 * Internal serializable body carrying one integer, written under the JSON key space_id.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ForwardReq(@SerialName("space_id") val spaceId: Int)
