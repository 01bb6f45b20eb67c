package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; pub has no default, so decoding requires it.
 */
@Serializable private data class VoicePubReq(val pub: String)
