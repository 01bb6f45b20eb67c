package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/** 群申请请求 */
@Serializable
data class GroupApplyReq(val title: String, val purpose: String)
