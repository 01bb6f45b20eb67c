/*
 * Models one friend entry for kotlinx.serialization, mapping snake_case JSON keys to properties
 * and deriving a display label from the optional name fields.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only accountId and uid are required; any other missing key takes the default below, such as kind
 * "human".
 */
@Serializable
data class FriendOut(
    @SerialName("account_id") val accountId: Int,
    val uid: String,
    val email: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val kind: String = "human",
    val alias: String? = null,
    val starred: Boolean = false,
    val blocked: Boolean = false,
    val note: String? = null,
) {
    /** Preferred display label: alias > display_name > uid. */
    val displayLabel: String get() = (alias?.takeIf { it.isNotBlank() }
        ?: displayName?.takeIf { it.isNotBlank() }
        ?: uid)
}
