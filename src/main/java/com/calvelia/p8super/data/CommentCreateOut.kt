/*
 * Serializable result with an optional comment and a count read from the comment_count key; both
 * become null when absent, while ok defaults to true.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentCreateOut(
    val ok: Boolean = true,
    val comment: CommentOut? = null,
    @SerialName("comment_count") val commentCount: Int? = null,
)
