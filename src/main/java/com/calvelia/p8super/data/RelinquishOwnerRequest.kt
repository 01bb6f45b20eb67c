/*
 * Issues one request built from the shared base URL, path, method and optional token, and
 * condenses the response into Ok with a decoded OkOut, Unauthorized or Err. Nothing is thrown to
 * the caller: network and parsing exceptions are caught and reported as Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 纯成功体请求：[body] 为 JSON 字符串（可空），[token] 为 null 表示无需登录。 */
internal suspend fun CoroutineScope.relinquishOwnerRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")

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
        // use closes the response once the body text has been read, on both the success and the
        // failure branches.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (text.isBlank()) {
                    ApiResult.Err("服务器返回空响应")
                } else {
                    ApiResult.Ok(P8SuperApi.json.decodeFromString(OkOut.serializer(), text))
                }
            } else {
                if (resp.code == 401 && unauthorizedIsSignal) {
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                } else {
                    // Non-2xx replies other than a signalled 401 pass the status code and the raw
                    // body text to P8SuperApi.explain, which supplies the error message.
                    ApiResult.Err(P8SuperApi.explain(resp.code, text))
                }
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
