/*
 * Sends one HTTP request for message forwarding and turns every outcome into an ApiResult of
 * ForwardOut: a decoded body, an unauthorized signal, or an error message.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 转发消息所用的底层请求，响应体解析为 [ForwardOut]。
 */
internal suspend fun P8SuperApi.forwardMessageRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<ForwardOut> {
    val builder = Request.Builder().url("${P8SuperApi.base}$path").header("User-Agent", "P8Super-Android")
    // Unknown verbs such as "HEAD" fall back to GET, and POST, PUT and PATCH send a null body as
    // an empty JSON-typed string.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    token?.let { builder.header("Authorization", "Bearer $it") }
    // Network failures and JSON decoding exceptions are caught here and become an Err with the
    // exception message, or the class name when the message is null.
    return runCatching {
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (ForwardOut::class.java == Unit::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as ForwardOut)
                } else {
                    val parsed =
                        if (text.isBlank()) null
                        else json.decodeFromString(ForwardOut.serializer(), text)
                    if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("服务器返回空响应")
                }
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                // A 401 becomes Unauthorized only when the caller asks for it; otherwise it goes
                // to explain like any other failure.
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(explain(resp.code, text))
            }
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
