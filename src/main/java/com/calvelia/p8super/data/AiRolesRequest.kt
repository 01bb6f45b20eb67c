/*
 * Calls the P8Super API on the IO dispatcher and returns the reply as an ApiResult of
 * AiRoleListOut. The request combines the base URL with path and uses the given verb, optional
 * JSON body and optional bearer token. Its response text is read once. Non-2xx statuses become
 * Unauthorized or an Err built by P8SuperApi.explain, and thrown errors are caught and returned as
 * Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun aiRolesRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<AiRoleListOut> = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // Without a token no Authorization header is sent, and the server decides how to treat the
    // anonymous call.
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        // Status checks run in order: 2xx first, then 401 only when unauthorizedIsSignal is true;
        // with the flag false, a 401 is explained like any other failure code.
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (response.isSuccessful) {
                if (AiRoleListOut::class == Unit::class) ApiResult.Ok(Unit as AiRoleListOut) else {
                    // Non-blank text that does not match AiRoleListOut throws here and is turned
                    // into a network-error Err by the outer catch.
                    val decoded = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<AiRoleListOut>(text)
                    if (decoded == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(decoded)
                }
            } else if (response.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(response.code, text))
        }
    } catch (e: Throwable) { ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
