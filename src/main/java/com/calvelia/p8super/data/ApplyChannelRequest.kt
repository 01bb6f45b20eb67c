/*
 * Runs one request against the API's base URL plus path on the IO dispatcher and turns the outcome
 * into an ApiResult: Ok with the decoded body, Unauthorized for a flagged 401, or Err. Because T
 * is reified, the code can test for Unit and decode directly into T.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> P8SuperApi.applyChannelRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")

    // A method string not listed here falls back to GET, and a null body for POST, PATCH or PUT is
    // sent as an empty JSON-typed body.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    try {
        client.newCall(builder.build()).execute().use { resp ->
            val code = resp.code
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // Unit 端点不解析响应体；其余端点空响应体视为错误
                if (T::class == Unit::class) {
                    ApiResult.Ok(Unit as T)
                } else {
                    val data: T? = if (text.isBlank()) null
                    else json.decodeFromString<T>(text)
                    if (data == null) ApiResult.Err("服务器返回空响应")
                    else ApiResult.Ok(data)
                }
            } else if (code == 401 && unauthorizedIsSignal) {
                // When unauthorizedIsSignal is false, a 401 skips this branch and becomes
                // Err(explain(401, text)).
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(code, text))
            }
        }
    } catch (t: Throwable) {
        // Exceptions from the call, from reading the body or from decoding all end here; if an
        // exception has no message, its class name is shown instead.
        ApiResult.Err("网络错误：${t.message ?: t::class.java.simpleName}")
    }
}
