package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 拉人进群时未被邀请的一位及原因。 */
@Serializable
data class InviteSkipOut(
    @SerialName("account_id") val accountId: Int = 0,
    val reason: String = "",
)
