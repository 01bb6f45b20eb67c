/*
 * Hands a voice invite event's JSON straight to onVoiceInvite.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.voiceInvite(obj: JsonObject) = onVoiceInvite(obj)
