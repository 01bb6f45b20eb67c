/*
 * Performs one request expected to return a LedgerListOut, running the blocking OkHttp call on the
 * IO dispatcher and turning the status, the body and any exception into an ApiResult.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun governanceMineRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<LedgerListOut> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
        .apply {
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
        // The body is read to a string before branching so that explain can use it on failure, and
        // use closes the response on every path.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    // A blank 2xx body yields an Err, not Ok; a body that fails to decode throws,
                    // and that is caught below and reported with the network-error prefix.
                    val out = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(LedgerListOut.serializer(), raw)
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
