package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** AI 角色的定时 / 关注任务。 */
@Serializable
data class TaskOut(
    val id: Int,
    val kind: String = "",
    @SerialName("kind_label") val kindLabel: String = "",
    val schedule: String = "",
    val enabled: Boolean = true,
    val title: String = "",
    @SerialName("watch_keywords") val watchKeywords: List<String> = emptyList(),
    @SerialName("watch_room_name") val watchRoomName: String = "",
    @SerialName("next_run_at") val nextRunAt: String? = null,
    @SerialName("run_count") val runCount: Int = 0,
    @SerialName("last_result") val lastResult: String? = null,
    @SerialName("last_run_at") val lastRunAt: String? = null,
)
