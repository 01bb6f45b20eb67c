/*
 * Wraps the appeals list of a response; a missing key decodes as empty.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class AppealListOut(
    val appeals: List<AppealItem> = emptyList(),
)
