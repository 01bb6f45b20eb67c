/*
 * Sends one HTTP call on the IO dispatcher and turns its outcome into an ApiResult. The request is
 * built from a method name, an optional JSON body and an optional bearer token, then run
 * synchronously inside runCatching. Success bodies are decoded into the reified OkOut type, failed
 * statuses become Err or Unauthorized, and any thrown exception becomes an Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 确认记忆的请求 */
suspend inline fun <reified OkOut> P8SuperApi.confirmMemoryRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean
): ApiResult<OkOut> =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
        // Only the exact uppercase names PUT, POST and PATCH send a body, and a null body goes out
        // empty; DELETE ignores body, and any other value, such as "put", falls through to GET.
        when (method) {
            "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
            "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
            "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        if (token != null) builder.header("Authorization", "Bearer $token")

        runCatching {
            client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // Unit callers get Ok without the body being parsed, so an empty success reply
                    // still counts as success.
                    if (OkOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return@withContext ApiResult.Ok(Unit as OkOut)
                    }
                    val parsed: OkOut? =
                        if (text.isBlank()) null else json.decodeFromString<OkOut>(text)
                    if (parsed != null) ApiResult.Ok(parsed)
                    else ApiResult.Err("服务器返回空响应")
                } else {
                    if (resp.code == 401 && unauthorizedIsSignal) {
                        ApiResult.Unauthorized("登录已失效，请重新登录")
                    } else ApiResult.Err(explain(resp.code, text))
                }
            }
        }.getOrElse { e -> ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
    }
