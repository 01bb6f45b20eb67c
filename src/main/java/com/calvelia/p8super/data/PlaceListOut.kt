/*
 * Serializable wrapper around a list of places, which is empty when the field is absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaceListOut(
    val places: List<PlaceOut> = emptyList(),
)
