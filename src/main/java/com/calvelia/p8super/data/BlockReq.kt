/*
 * Serializable payload carrying one boolean flag, encoded under the key blocked.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BlockReq(val blocked: Boolean)
