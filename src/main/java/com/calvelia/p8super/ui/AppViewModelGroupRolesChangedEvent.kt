/*
 * Routes group role change events to onGroupMetaEvent with its flag set false.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.groupRolesChangedEvent(obj: JsonObject) = onGroupMetaEvent(obj, false)
