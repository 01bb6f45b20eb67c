/*
 * Serializes a request whose JSON holds a single body string.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PostBodyReq(val body: String)
