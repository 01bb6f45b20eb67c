/*
 * Sends one call to the appeals list endpoint on the IO dispatcher and turns every outcome into an
 * ApiResult of AppealListOut. The request is built, run blocking, read once as text, then sorted
 * into success, session expired or error, and any exception becomes an Err instead of escaping.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun governanceAppealsRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<AppealListOut> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
        .apply {
            // Only the exact strings PUT, POST and PATCH carry a body, sent as JSON, with a null
            // body sent as an empty one; any other method, such as lowercase post, falls back to
            // GET.
            when (method) {
                "PUT" -> put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                "POST" -> post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                "PATCH" -> patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                "DELETE" -> delete()
                else -> get()
            }
        }
        .apply { if (token != null) header("Authorization", "Bearer $token") }
    try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    val out = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(AppealListOut.serializer(), raw)
                    if (out != null) ApiResult.Ok(out) else ApiResult.Err("服务器返回空响应")
                }
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            }
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
