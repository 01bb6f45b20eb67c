/*
 * Hands a voice accept event's JSON straight to onVoiceAccept.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.voiceAccept(obj: JsonObject) = onVoiceAccept(obj)
