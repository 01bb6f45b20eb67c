/*
 * Serializable payload holding an id list, empty by default, and a nullable all flag.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifReadReq(
    val ids: List<Int> = emptyList(),
    val all: Boolean? = null,
)
