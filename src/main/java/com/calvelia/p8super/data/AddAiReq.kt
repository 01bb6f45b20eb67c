package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes as one ai_role_id key; private, so usable only within this file.
 */
@Serializable
private data class AddAiReq(@SerialName("ai_role_id") val aiRoleId: Int)
