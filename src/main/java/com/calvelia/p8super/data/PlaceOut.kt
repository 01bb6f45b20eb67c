package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Un lugar: nombre, detalle opcional y coordenadas.
 */
@Serializable
data class PlaceOut(
    val name: String,
    val detail: String = "",
    val lat: Double,
    val lon: Double,
)
