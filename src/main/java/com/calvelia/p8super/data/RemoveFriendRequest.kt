/*
 * Sends one HTTP call to the API base URL and returns an ApiResult with no payload. The method
 * string picks the verb, an optional token adds a bearer header, and the blocking execute runs
 * inside try so failures become Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun removeFriendRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<Unit> {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // Unrecognised verbs fall back to GET; for PUT, POST and PATCH a null body is sent as an empty
    // JSON-typed body.
    when (method) {
        "GET" -> req.get()
        "PUT" -> req.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "POST" -> req.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    token?.let { req.header("Authorization", "Bearer $it") }
    return try {
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A 401 maps to Unauthorized only when unauthorizedIsSignal is set; otherwise it goes
            // through explain like any other failing status.
            if (resp.isSuccessful) ApiResult.Ok(Unit)
            else if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(resp.code, text))
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
