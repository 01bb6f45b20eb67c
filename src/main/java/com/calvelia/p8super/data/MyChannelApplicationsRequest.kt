/*
 * Requests a ChannelApplicationListOut and wraps it in ApiResult. It builds the request from the
 * arguments, runs it on P8SuperApi.client and reads the whole body as text. The status code then
 * chooses between decoding, an Unauthorized signal, or an Err. Nothing is kept between calls, so
 * each call stands alone.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun myChannelApplicationsRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean
): ApiResult<ChannelApplicationListOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // The token is prefixed with "Bearer "; a null token means no Authorization header at all.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return try {
        // The body is read once, in full, inside use, so the response is closed on every path.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    // Only a non-blank 2xx body is decoded; a blank one becomes an error, never
                    // Ok.
                    val parsed = text.takeIf { it.isNotBlank() }?.let { P8SuperApi.json.decodeFromString(ChannelApplicationListOut.serializer(), it) }
                    if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("服务器返回空响应")
                }
                // Any non-2xx status other than an opted-in 401 goes to explain with the status
                // and the raw body. For example, a 404 passes (404, text).
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        // Every Throwable, including decode failures, becomes Err with its message, or its class
        // name when the message is null.
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
