/*
 * Builds and executes a single HTTP request on Dispatchers.IO, returning the reply as an
 * ApiResult. Verb, body and bearer token come from the parameters. The reply is either decoded
 * into OkOut, mapped to an Err or Unauthorized by status, or, on any exception, reported as an
 * Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 创建频道邀请的请求 */
suspend inline fun <reified OkOut> P8SuperApi.createChannelInviteRequest(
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
        when (method) {
            "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
            "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
            "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        if (token != null) builder.header("Authorization", "Bearer $token")

        runCatching {
            // execute() blocks, which is why the whole block runs on Dispatchers.IO; use closes
            // the response on every exit, including the early Unit return.
            client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The body is read before the status check so a failed reply's text can be passed
                // to explain.
                if (resp.isSuccessful) {
                    if (OkOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return@withContext ApiResult.Ok(Unit as OkOut)
                    }
                    // A blank success body for a non-Unit type yields an Err rather than an
                    // exception, e.g. a 200 reply with empty text.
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
