/*
 * Builds and runs the login call: method, optional JSON body and optional bearer token go into an
 * OkHttp request, and the reply becomes ApiResult<LoginOut>.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun loginRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<LoginOut> {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    // runCatching wraps the network call and the JSON decoding, so a connection failure or
    // malformed body becomes Err with the exception's message, or its class name when the message
    // is null.
    return runCatching {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    // This branch runs only when LoginOut is Unit itself, returning Ok without
                    // reading the body; for any other type the text must decode into LoginOut.
                    if (LoginOut::class == Unit::class) {
                        ApiResult.Ok(Unit as LoginOut)
                    } else {
                        val value: LoginOut? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString(text)
                        value?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                    }
                }
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e -> ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
