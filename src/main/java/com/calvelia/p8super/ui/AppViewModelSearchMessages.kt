/*
 * Runs a messages-only search into _searchHits, sends errors to postNotice, and clears _searching
 * whatever the outcome.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi

suspend fun AppViewModel.searchMessages(t: String, kw: String) {
    when (val r = P8SuperApi.searchMessages(t, kw)) {
        is ApiResult.Ok -> _searchHits.value = r.value.hits
        is ApiResult.Unauthorized -> handleAuthLost(r.message)
        is ApiResult.Err -> postNotice(r.message)
    }
    _searching.value = false
}
