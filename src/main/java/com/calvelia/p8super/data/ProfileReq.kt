/*
 * Carries a display name as JSON under the key display_name.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileReq(@SerialName("display_name") val displayName: String)
