package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * AI 摘要结果
 */
@Serializable
data class AiSummaryOut(
    val ok: Boolean = true,
    val summary: String = "",
    val title: String = "",            // guide-style 标题
    val points: List<String> = emptyList(),
    val audience: String = "",         // 适合对象
    val conclusion: String = "",       // 结论
    @SerialName("source_count") val sourceCount: Int = 0,
    @SerialName("generated_at") val generatedAt: String = "",
    // 结构化 guide,可能为 null
    val guide: AiGuideOut? = null,
)
