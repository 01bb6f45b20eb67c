/*
 * Sends one HTTP request to P8SuperApi.base plus path and turns the outcome into
 * ApiResult<GroupInviteAcceptOut>. The request is built first (URL, User-Agent, method and body,
 * then an optional bearer token). It then runs with OkHttp's blocking execute in the caller's
 * coroutine context, because no dispatcher switch is made here. The body is read once as text and
 * is used both by the success decode and by explain on failure. Outcomes are checked in order:
 * 2xx, then 401 when flagged, then every other status.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * P8SuperApi.acceptGroupInvitation 的请求实现：按 method 构造请求、附带 token，
 * 并把响应或异常映射为 ApiResult。
 */
internal suspend fun acceptGroupInvitationRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<GroupInviteAcceptOut> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Unknown methods fall back to GET. A null body is sent as an empty JSON body for POST, PATCH
    // and PUT.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // A null token sends no Authorization header, so the server receives the call without
    // credentials.
    if (token != null) {
        builder.header("Authorization", "Bearer $token")
    }
    // Any exception, including a JSON decoding failure, becomes Err with the 网络错误 prefix.
    return runCatching {
        // use closes the response even when decoding throws.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A missing response body reads as an empty string, which on success falls into the
            // blank-body case.
            when {
                resp.isSuccessful -> {
                    if (GroupInviteAcceptOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as GroupInviteAcceptOut)
                    } else {
                        // A 2xx response with a blank body yields Err, not Ok.
                        val parsed = if (text.isBlank()) null
                            else P8SuperApi.json.decodeFromString<GroupInviteAcceptOut>(text)
                        when (parsed) {
                            // For example, a 204 with no body returns Err 服务器返回空响应 even though the
                            // status was successful.
                            null -> ApiResult.Err("服务器返回空响应")
                            else -> ApiResult.Ok(parsed)
                        }
                    }
                }
                // When unauthorizedIsSignal is false, a 401 goes to explain like any other
                // failure.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
