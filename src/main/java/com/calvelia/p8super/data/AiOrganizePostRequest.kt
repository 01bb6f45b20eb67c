/*
 * Executes a single P8Super API request off the main thread and maps the reply to an ApiResult of
 * OkOut. It builds the request from the base URL, path, verb, optional JSON body and optional
 * bearer token. The body is read as text once, and the status code then picks the result. A
 * success is decoded as OkOut, a 401 may become Unauthorized, and any other status goes through
 * P8SuperApi.explain.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun aiOrganizePostRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // The Authorization header is set only when a token is present, so a null token sends the
    // request without credentials.
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        // execute blocks, which is why the whole body runs inside withContext(Dispatchers.IO).
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (response.isSuccessful) {
                if (OkOut::class == Unit::class) ApiResult.Ok(Unit as OkOut) else {
                    val decoded = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<OkOut>(text)
                    // Decoding is skipped for blank text, so an empty 2xx reply yields an Err
                    // message instead of reaching the JSON decoder.
                    if (decoded == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(decoded)
                }
            } else if (response.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(response.code, text))
        }
    } catch (e: Throwable) { ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
