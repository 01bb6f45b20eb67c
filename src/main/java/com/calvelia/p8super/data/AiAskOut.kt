package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer payload; the text may arrive under any of several field names. */
@Serializable
data class AiAskOut(
    val ok: Boolean = true,
    val answer: String = "",
    val reply: String = "",
    val content: String = "",
    val summary: String = "",
    val question: String = "",
    @SerialName("source_count") val sourceCount: Int = 0,
    @SerialName("generated_at") val generatedAt: String = "",
) {
    // First non-blank of answer, reply, content, then summary.
    val text: String get() = answer.ifBlank { reply }.ifBlank { content }.ifBlank { summary }
}
