/*
 * Runs one blocking HTTP request off the main thread and reports the result as an ApiResult. The
 * method string picks the request verb, and the token, if given, is sent as a bearer header. A
 * success reply is decoded into OkOut, a failure status is mapped to an error, and a thrown
 * exception is caught and reported as an Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 创建 AI 角色的请求 */
suspend inline fun <reified OkOut> P8SuperApi.createAiRoleRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean
): ApiResult<OkOut> =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
        when (method) {
            "PUT" -> builder.put((body ?: "").toRequestBody(JSON_TYPE))
            "POST" -> builder.post((body ?: "").toRequestBody(JSON_TYPE))
            "PATCH" -> builder.patch((body ?: "").toRequestBody(JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        // With a null token no Authorization header is set, so the request goes out without
        // credentials.
        if (token != null) builder.header("Authorization", "Bearer $token")

        // Exceptions from the call, including a body that fails to decode into OkOut, end in the
        // getOrElse below as an Err.
        runCatching {
            client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    if (OkOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return@withContext ApiResult.Ok(Unit as OkOut)
                    }
                    val parsed: OkOut? =
                        if (text.isBlank()) null else json.decodeFromString<OkOut>(text)
                    if (parsed != null) ApiResult.Ok(parsed)
                    else ApiResult.Err("服务器返回空响应")
                } else {
                    // A 401 becomes Unauthorized only when the caller opts in; with the flag false
                    // it is passed to explain like any other failed status.
                    if (resp.code == 401 && unauthorizedIsSignal) {
                        ApiResult.Unauthorized("登录已失效，请重新登录")
                    } else ApiResult.Err(explain(resp.code, text))
                }
            }
        }.getOrElse { e -> ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
    }
