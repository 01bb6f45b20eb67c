/*
 * Hands a voice end event's JSON straight to onVoiceEnd.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.voiceEnd(obj: JsonObject) = onVoiceEnd(obj)
