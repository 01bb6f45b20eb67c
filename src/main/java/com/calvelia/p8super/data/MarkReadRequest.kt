/*
 * Builds one request to P8SuperApi.base plus path and sends it on the shared P8SuperApi.client. It
 * reduces the outcome to ApiResult<Unit>, so callers learn only whether the call worked. The
 * method string picks the verb and a non-null token adds a bearer header. The status code then
 * selects Ok, Unauthorized, or an Err worded by P8SuperApi.explain.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun markReadRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean
): ApiResult<Unit> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // Unrecognised methods fall back to GET. POST, PUT and PATCH send an empty JSON-typed body
    // when body is null.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // The token is sent exactly as given after "Bearer "; a null token sends the request with no
    // credentials.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            when {
                // Any 2xx status counts as success; the response text only explains failures.
                resp.isSuccessful -> ApiResult.Ok(Unit)
                // With unauthorizedIsSignal false, a 401 becomes an ordinary error.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
