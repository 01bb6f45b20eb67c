/*
 * Holds one review record decoded from JSON with snake_case keys, defaulting any missing field,
 * and derives Chinese display labels and appeal eligibility from its raw codes.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LedgerItem(
    val id: Int,
    val action: String = "",
    @SerialName("subject_kind") val subjectKind: String = "",
    @SerialName("subject_id") val subjectId: Int = 0,
    val verdict: String = "",
    val reason: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("appealable_until") val appealableUntil: String? = null,
    @SerialName("appeal_status") val appealStatus: String? = null,
) {
    /**
     * Unknown action codes fall back to the raw string.
     */
    val actionLabel: String
        get() = when (action) {
            "channel_apply" -> "频道申请审核"
            "post_review" -> "投稿审核"
            "appeal_decision" -> "申诉复核"
            else -> action
        }

    /**
     * Unknown verdicts are shown as the raw code.
     */
    val verdictLabel: String
        get() = when (verdict) {
            "reject" -> "未通过"
            "upheld" -> "维持原裁定"
            "approve" -> "通过"
            "overturn" -> "申诉通过"
            else -> verdict
        }

    /**
     * A rejection with a deadline but appealStatus "pending" gives false, since any non-null
     * status blocks a new appeal.
     */
    val canAppeal: Boolean get() = verdict == "reject" && !appealableUntil.isNullOrBlank() && appealStatus == null
}
