package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Request body with the single field question; internal to the data package.
 */
@Serializable
internal data class AiAskReq(val question: String)
