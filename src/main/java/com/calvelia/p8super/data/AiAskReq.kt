package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Request body with the single field question; visible only in this file.
 */
@Serializable
private data class AiAskReq(val question: String)
