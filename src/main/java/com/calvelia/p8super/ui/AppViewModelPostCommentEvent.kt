/*
 * Hands a post comment event's JSON straight to onPostCommentEvent.
 */
package com.calvelia.p8super.ui

import kotlinx.serialization.json.JsonObject

fun AppViewModel.postCommentEvent(obj: JsonObject) = onPostCommentEvent(obj)
