/*
 * Describes one channel as a JSON-serializable record, holding its identity, post activity, parent
 * space, and per-channel permission and subscription flags.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except roomId and name has a default, so JSON missing those other keys still
 * decodes. SerialName maps the snake_case JSON keys to the camelCase properties.
 */
@Serializable
data class ChannelOut(
    @SerialName("room_id") val roomId: Int,
    val name: String,
    val topic: String? = null,
    @SerialName("post_count") val postCount: Int = 0,
    @SerialName("last_post_at") val lastPostAt: String? = null,
    val kind: String = "public",
    val mine: Boolean = false,
    val manager: String = "",
    @SerialName("can_post") val canPost: Boolean = false,
    @SerialName("parent_space_id") val parentSpaceId: Int? = null,
    @SerialName("parent_name") val parentName: String = "",
    @SerialName("can_delete") val canDelete: Boolean = false,
    @SerialName("can_leave") val canLeave: Boolean = false,
    @SerialName("can_invite") val canInvite: Boolean = false,
    val subscribed: Boolean = false,
    val pinned: Boolean = false,
)
