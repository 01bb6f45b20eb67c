/*
 * Serializable request body wrapping a single announcement string.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable internal data class AnnouncementReq(val announcement: String)
