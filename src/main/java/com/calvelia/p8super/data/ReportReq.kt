package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Private top-level class, so only code in this file can build or serialize it.
 */
@Serializable private data class ReportReq(val reason: String)
