package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A person in search results.
 */
@Serializable
data class SearchPersonHitOut(
    @SerialName("account_id") val accountId: Int = 0,
    val uid: String = "",
    @SerialName("display_name") val displayName: String = "",
    val kind: String = "human",
    val email: String? = null,
)
