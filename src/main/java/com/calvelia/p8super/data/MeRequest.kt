/*
 * Fetches a MeOut and wraps it in ApiResult. The request is assembled from path, method, optional
 * body and token, then executed on P8SuperApi.client. The response status decides between a
 * decoded MeOut, Unauthorized, or an Err. Only a successful, non-blank body is parsed, using
 * P8SuperApi.json.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun meRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean
): ApiResult<MeOut> {
    // path is appended to the base unchanged, so it must begin with a slash.
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // The verb must be upper case, because the match is exact: "post" matches nothing and goes out
    // as GET.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // With no token, no Authorization header is sent.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    // A blank 2xx body becomes an error, never Ok. Malformed JSON throws here and
                    // is caught below as an error.
                    val parsed = text.takeIf { it.isNotBlank() }?.let { P8SuperApi.json.decodeFromString(MeOut.serializer(), it) }
                    if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("服务器返回空响应")
                }
                // This is reached only after isSuccessful has failed; with the flag off, a 401
                // drops through to the explain branch.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
