/*
 * Serializable page of notifications with an unread count and paging fields, where the snake_case
 * keys map to camelCase and any absent field takes its default.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationListOut(
    val notifications: List<NotificationOut> = emptyList(),
    val unread: Int = 0,
    @SerialName("next_cursor") val nextCursor: Int? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
