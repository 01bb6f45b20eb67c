package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Internal top-level class, so only the data package builds or serializes it.
 */
@Serializable internal data class ReportReq(val reason: String)
