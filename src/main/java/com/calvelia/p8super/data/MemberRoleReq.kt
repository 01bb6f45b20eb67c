package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Serializes as a JSON object with a single key, role; internal to the data package.
 */
@Serializable internal data class MemberRoleReq(val role: String)
