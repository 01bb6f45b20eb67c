/*
 * Holds one channel application decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties through SerialName; the review fields can be null or absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, so a bare {"id":1} decodes with
 * kind "public", status "pending" and every nullable field null.
 */
@Serializable
data class ChannelApplicationOut(
    val id: Int,
    val title: String = "",
    val purpose: String = "",
    val kind: String = "public",
    val status: String = "pending",
    @SerialName("ai_reason") val aiReason: String? = null,
    @SerialName("room_id") val roomId: Int? = null,
    @SerialName("target_room_id") val targetRoomId: Int? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decided_at") val decidedAt: String? = null,
    // 审批记录（申请列表展示）
    @SerialName("star_level") val starLevel: Int? = null,
    @SerialName("downstream_role") val downstreamRole: String? = null,
    @SerialName("reviewer_username") val reviewerUsername: String? = null,
    @SerialName("community_name") val communityName: String = "",
    @SerialName("sub_square_name") val subSquareName: String = "",
    val reason: String? = null,
)
