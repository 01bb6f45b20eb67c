package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 通话结束事件 */
@Serializable
data class VoiceEndEvent(
  @SerialName("call_id")
  val callId: String = "",
  val reason: String = "completed",
)
