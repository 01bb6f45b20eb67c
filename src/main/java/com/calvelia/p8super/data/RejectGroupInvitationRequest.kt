/*
 * Sends one HTTP request to the shared API host and maps the outcome to an ApiResult carrying a
 * decoded OkOut. The request is built, then executed synchronously, and any status, empty body,
 * decode failure or thrown exception ends as Ok, Err or Unauthorized instead of escaping to the
 * caller.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 纯成功体请求：[body] 为 JSON 字符串（可空），[token] 为 null 表示无需登录。 */
internal suspend fun CoroutineScope.rejectGroupInvitationRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")

    // PUT, POST and PATCH send the body as JSON, with a null body sent as an empty string; DELETE
    // sends no body, and any unknown method falls back to GET.
    when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    return runCatching {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (text.isBlank()) {
                    ApiResult.Err("服务器返回空响应")
                } else {
                    ApiResult.Ok(P8SuperApi.json.decodeFromString(OkOut.serializer(), text))
                }
            } else {
                // A 401 becomes Unauthorized only when unauthorizedIsSignal is true; otherwise it
                // is explained like any other failure status.
                if (resp.code == 401 && unauthorizedIsSignal) {
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                } else {
                    ApiResult.Err(P8SuperApi.explain(resp.code, text))
                }
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
