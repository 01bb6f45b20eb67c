/*
 * Runs a global search as a chain of up to three API calls: searchAll, then searchAllAlt, then a
 * messages-only search. The chain stops at the first call that succeeds or reports lost
 * authorization. Results land in _searchAll, and only the messages fallback also sets
 * _searchFallback. Every path clears _searching.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.SearchAllOut

// 依次尝试 searchAll、searchAllAlt，都失败时退回消息搜索
suspend fun AppViewModel.searchAll(t: String, kw: String) {
    // Only Ok or Unauthorized set done, so an Err alone lets the next attempt run.
    var done = false
    when (val r = P8SuperApi.searchAll(t, kw)) {
        is ApiResult.Ok -> {
            _searchAll.value = r.value; done = true
        }

        is ApiResult.Unauthorized -> {
            handleAuthLost(r.message); done = true
        }

        is ApiResult.Err -> {}
    }
    if (!done) {
        when (val altResult = P8SuperApi.searchAllAlt(t, kw)) {
            is ApiResult.Ok -> {
                _searchAll.value = altResult.value; done = true
            }

            is ApiResult.Unauthorized -> {
                handleAuthLost(altResult.message); done = true
            }

            is ApiResult.Err -> {}
        }
    }
    if (done) {
        _searching.value = false
        return
    }
    when (val messageResult = P8SuperApi.searchMessages(t, kw)) {
        is ApiResult.Ok -> {
            _searchAll.value = SearchAllOut(
                messages = messageResult.value.hits,
                keyword = messageResult.value.keyword.ifBlank { kw },
            )
            _searchFallback.value = true
        }

        is ApiResult.Unauthorized -> handleAuthLost(messageResult.message)
        is ApiResult.Err -> _searchError.value = messageResult.message
    }
    _searching.value = false
}
