package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

// ——————————————————————————————————————————————
// Group application
// ——————————————————————————————————————————————

@Serializable
data class GroupApplicationListOut(
    val applications: List<GroupApplicationOut> = emptyList(),
    val pending: Int = 0,
)
