package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Serializes as a JSON object with a single key, role; visible only within this file.
 */
@Serializable private data class MemberRoleReq(val role: String)
