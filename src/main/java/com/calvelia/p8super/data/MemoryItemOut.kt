/*
 * Holds one memory item read from JSON, where every field except id takes its default when its key
 * is absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties read snake_case JSON keys.
 */
@Serializable
data class MemoryItemOut(
    val id: Int,
    val kind: String = "preference",
    val content: String = "",
    val confidence: Float = 0.6f,
    val effective: Float = 0.6f,
    val verified: Boolean = false,
    @SerialName("hit_count") val hitCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
)
