/*
 * Hands a group owner change event's JSON straight to onGroupOwnerChangedEvent.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

suspend fun AppViewModel.groupOwnerChangedEvent(obj: JsonObject) { onGroupOwnerChangedEvent(obj) }
