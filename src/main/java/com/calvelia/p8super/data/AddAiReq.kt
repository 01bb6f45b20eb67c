package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes as one ai_role_id key; internal, built by P8SuperApi.addAiToRoom.
 */
@Serializable
internal data class AddAiReq(@SerialName("ai_role_id") val aiRoleId: Int)
