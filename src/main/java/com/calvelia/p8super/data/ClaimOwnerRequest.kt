/*
 * Performs one blocking HTTP call on the IO dispatcher against P8SuperApi.base plus a path and
 * maps the outcome to an ApiResult of OwnerChangedOut. The builder first gets the URL, the
 * User-Agent, the method with its body and, if present, the bearer token. The call is then
 * executed once. A success status is decoded from JSON, a 401 may be reported as Unauthorized, and
 * every other status or thrown exception becomes Err with a readable message.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 内部统一 HTTP 调用
 *
 * @param path 路径
 * @param method HTTP 方法
 * @param body 请求体 JSON 字符串（null 表示空 body）
 * @param token 登录 token（null 表示不带 Authorization header）
 * @param unauthorizedIsSignal true 时 401 返回 Unauthorized
 */
internal suspend fun claimOwnerRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OwnerChangedOut> = withContext(Dispatchers.IO) {
    val rb = body?.toRequestBody(P8SuperApi.JSON_TYPE)
    val reqBuilder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")

    // Any method other than the five listed is sent as GET. A missing body for POST, PATCH or PUT
    // is replaced by an empty JSON-typed body, because OkHttp rejects those methods without one.
    when (method) {
        "GET" -> reqBuilder.get()
        "POST" -> reqBuilder.post(rb ?: "".toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> reqBuilder.delete()
        "PATCH" -> reqBuilder.patch(rb ?: "".toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> reqBuilder.put(rb ?: "".toRequestBody(P8SuperApi.JSON_TYPE))
        else -> reqBuilder.get()
    }

    // Authorization is added only when a token is passed; a null token leaves the request
    // anonymous.
    if (token != null) {
        reqBuilder.header("Authorization", "Bearer $token")
    }

    // runCatching catches connection failures and also JSON decoding errors, so both end in the
    // network-error Err, which shows the exception's class name when the exception has no message.
    runCatching {
        P8SuperApi.client.newCall(reqBuilder.build()).execute().use { resp ->
            val respText = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    // 特例：调用方 T = Unit（无返回体），不做反序列化，直接返回 Unit
                    if (OwnerChangedOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return@withContext ApiResult.Ok(Unit as OwnerChangedOut)
                    }

                    // A blank body on a success code, such as a 204 with no content, yields Err
                    // rather than Ok.
                    val parsed = if (respText.isBlank()) null
                    else P8SuperApi.json.decodeFromString<OwnerChangedOut>(respText)
                    if (parsed != null) ApiResult.Ok(parsed)
                    else ApiResult.Err("服务器返回空响应")
                }
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, respText))
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
