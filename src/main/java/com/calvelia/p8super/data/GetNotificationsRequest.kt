/*
 * Fetches notifications over HTTP and returns them as an ApiResult of NotificationListOut. The
 * request is built from the base URL, path, verb, optional body and optional bearer token, and it
 * is executed as a blocking call on the shared client. The status then decides the result: success
 * decodes the body, a 401 may become Unauthorized, and anything else becomes Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 获取通知所用的底层请求，响应体解析为 [NotificationListOut]。
 *
 * @param path          拼在服务端基础地址后的路径（可含 query）
 * @param method        GET / POST / PUT / DELETE / PATCH，其余按 GET 处理
 * @param body          请求体；为 null 时写方法发送空字符串
 * @param token         JWT；为 null 不带 Authorization
 * @param unauthorizedIsSignal 为 true 时 401 → [ApiResult.Unauthorized]；false 时 401 → 错误文案
 */
internal suspend fun P8SuperApi.getNotificationsRequest(
    path: String,
    method: String = "GET",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = false,
): ApiResult<NotificationListOut> {
    val builder = Request.Builder().url("${P8SuperApi.base}$path").header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // The header is added after the verb is set, so a token "abc" gives the header "Bearer abc".
    token?.let { builder.header("Authorization", "Bearer $it") }

    return runCatching {
        // The body text is read only once here and is reused both for decoding and for the error
        // message.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    // 结果类型为 Unit 时不解析响应体，直接返回。
                    if (NotificationListOut::class.java == Unit::class.java) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as NotificationListOut)
                    } else {
                        // A whitespace-only body on a 2xx status counts as an empty response, not
                        // as a decode failure.
                        val obj = if (text.isBlank()) null else
                            json.decodeFromString(NotificationListOut.serializer(), text)
                        if (obj != null) ApiResult.Ok(obj) else ApiResult.Err("服务器返回空响应")
                    }
                }
                // This case is checked only after isSuccessful fails, so when unauthorizedIsSignal
                // is false a 401 falls through to explain.
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(explain(resp.code, text))
            }
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
