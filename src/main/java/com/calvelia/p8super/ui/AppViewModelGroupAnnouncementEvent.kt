/*
 * Routes group announcement events to onGroupMetaEvent with its flag set true.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.groupAnnouncementEvent(obj: JsonObject) = onGroupMetaEvent(obj, true)
