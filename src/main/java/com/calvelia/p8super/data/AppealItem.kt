/*
 * Holds one appeal decoded from JSON, renaming snake_case keys and deriving a display label from
 * its status.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it alone must appear in the JSON.
 */
@Serializable
data class AppealItem(
    val id: Int,
    @SerialName("ledger_id") val ledgerId: Int = 0,
    val status: String = "pending",
    val statement: String = "",
    @SerialName("outcome_reason") val outcomeReason: String? = null,
    @SerialName("subject_kind") val subjectKind: String = "",
    @SerialName("subject_id") val subjectId: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
) {
    /**
     * Unknown status codes display unchanged.
     */
    val statusLabel: String
        get() = when (status) {
            "pending"    -> "复核中"
            "upheld"     -> "未通过"
            "overturned" -> "已通过"
            else         -> status
        }
}
