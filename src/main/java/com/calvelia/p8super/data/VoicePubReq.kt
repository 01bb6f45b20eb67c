package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Internal to the data package; pub has no default, so decoding requires it.
 */
@Serializable internal data class VoicePubReq(val pub: String)
