/*
 * Serializable task list for one role, read from role_id, role_name and tasks.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults of 0, empty name and no tasks let payloads omit any field.
 */
@Serializable
data class TaskListOut(
    @SerialName("role_id") val roleId: Int = 0,
    @SerialName("role_name") val roleName: String = "",
    val tasks: List<TaskOut> = emptyList(),
)
