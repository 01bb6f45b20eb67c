/*
 * Makes one HTTP call to the P8Super API and wraps the reply as an ApiResult of AiAskOut. It
 * builds the request, runs it synchronously on the shared client and decodes a successful body. A
 * 401 can become Unauthorized, and any thrown error becomes Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun askRoomAiAltRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<AiAskOut> {
    return try {
        val req = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
            .apply {
                // Unknown method strings fall back to GET. POST, PATCH and PUT send a null body as
                // an empty JSON-typed body.
                when (method) {
                    "GET" -> get()
                    "POST" -> post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PATCH" -> patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PUT" -> put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "DELETE" -> delete()
                    else -> get()
                }
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()
        // use closes the response on every path, including the returns below, which exit the whole
        // function because use is inline.
        P8SuperApi.client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                @Suppress("UNCHECKED_CAST")
                return (if (AiAskOut::class == Unit::class) {
                    ApiResult.Ok(Unit as AiAskOut)
                } else if (raw.isBlank()) {
                    ApiResult.Err("服务器返回空响应")
                } else {
                    // If decoding throws here, the outer catch reports it as a network error, not
                    // as a server error.
                    ApiResult.Ok(P8SuperApi.json.decodeFromString(AiAskOut.serializer(), raw))
                })
            }
            // A 401 is reported as a session signal only when the caller asks for it
            if (resp.code == 401 && unauthorizedIsSignal) {
                return ApiResult.Unauthorized("登录已失效，请重新登录")
            }
            // For example, a 401 with unauthorizedIsSignal false ends here as Err(explain(401,
            // raw)).
            ApiResult.Err(P8SuperApi.explain(resp.code, raw))
        }
    } catch (e: Throwable) {
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
