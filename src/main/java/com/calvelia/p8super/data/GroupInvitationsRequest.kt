/*
 * Requests a group invitation list and returns it as an ApiResult of GroupInvitationListOut, doing
 * the blocking network work on the IO dispatcher.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun groupInvitationsRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<GroupInvitationListOut> = withContext(Dispatchers.IO) {
    // Authenticate with a Bearer token when one is given.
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
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    val out = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(GroupInvitationListOut.serializer(), raw)
                    if (out != null) ApiResult.Ok(out) else ApiResult.Err("服务器返回空响应")
                }
                // A 401 maps to Unauthorized only when the caller passes unauthorizedIsSignal;
                // otherwise it falls through to explain like any other non-2xx code, for example a
                // 401 with the flag false, or a 500.
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            }
        }
    } catch (t: Throwable) {
        // Catching Throwable means any failure in building, sending or decoding ends here; the
        // message is the exception's text, or its simple class name when that text is null.
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
