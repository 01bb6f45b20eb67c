/*
 * Hands a channel application event's JSON straight to onChannelApplicationEvent.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

suspend fun AppViewModel.channelApplicationEvent(obj: JsonObject) { onChannelApplicationEvent(obj) }
