/*
 * Sends one HTTP call to the server base plus the given path and turns the reply into an ApiResult
 * carrying a decoded RoomListOut. Success bodies are decoded with the shared JSON setup, a 401 can
 * become Unauthorized, and every other status or thrown error becomes Err.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun listRoomsRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<RoomListOut> {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    // Unknown method strings fall back to GET; for POST, PUT and PATCH a null body is sent as an
    // empty JSON-typed body.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    return runCatching {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    if (RoomListOut::class == Unit::class) {
                        ApiResult.Ok(Unit as RoomListOut)
                    } else {
                        // A blank success body gives null here, so the caller gets an Err with a
                        // fixed message rather than a decoding exception.
                        val value: RoomListOut? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString(text)
                        value?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                    }
                }
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e -> ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
