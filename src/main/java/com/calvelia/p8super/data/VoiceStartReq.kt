/*
 * Serializable request body pairing an integer room id with a pub string.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * roomId is written under the key room_id, while pub keeps its name.
 */
@Serializable
data class VoiceStartReq(
    @SerialName("room_id") val roomId: Int,
    val pub: String,
)
