package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A peer account. */
@Serializable
data class PeerOut(
    @SerialName("account_id") val accountId: Int,
    val uid: String,
    @SerialName("display_name") val displayName: String? = null,
    // Peer kind; "human" when the field is absent.
    val kind: String = "human",
)
