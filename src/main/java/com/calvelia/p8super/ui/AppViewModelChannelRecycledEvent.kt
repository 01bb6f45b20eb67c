/*
 * Hands a channel recycled event's JSON straight to onChannelRecycledEvent.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

suspend fun AppViewModel.channelRecycledEvent(obj: JsonObject) { onChannelRecycledEvent(obj) }
