/*
 * Serializable payload holding a list of integer ids, decoded as an empty list when the field is
 * absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class MailReadReq(val ids: List<Int> = emptyList())
