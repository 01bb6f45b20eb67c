/*
 * Wraps a list of members for kotlinx serialization.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Missing members decode to an empty list through the default.
 */
@Serializable
data class MemberListOut(val members: List<MemberOut> = emptyList())
