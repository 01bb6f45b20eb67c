/*
 * Search response holding hits and keyword, each empty when its key is absent.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchOut(
    val hits: List<SearchHitOut> = emptyList(),
    val keyword: String = "",
)
