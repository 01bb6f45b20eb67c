/*
 * Hands a message revoke event's JSON straight to onMessageRevoked.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

suspend fun AppViewModel.messageRevoked(obj: JsonObject) { onMessageRevoked(obj) }
