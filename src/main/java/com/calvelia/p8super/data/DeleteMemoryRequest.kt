/*
 * Issues one HTTP call under P8SuperApi.base on the IO dispatcher and returns an ApiResult instead
 * of throwing: Ok with a decoded T, Unauthorized for a 401 when signalled, Err otherwise. The
 * reified T decides whether the body is ignored (Unit) or decoded as JSON.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/// 主 client 建请求（有 token 时注入 Bearer）。
/// 内部统一处理 401/非 2xx/网络错误，避免每个方法重复样板。
internal suspend inline fun <reified T : Any> deleteMemoryRequest(
    path: String,
    method: String = "DELETE",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = true,
): ApiResult<T> = withContext(Dispatchers.IO) {
    val b = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // The method string is matched exactly, so a lower-case "delete" falls through to GET; only
    // POST, PUT and PATCH attach body.
    when (method) {
        "POST" -> b.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> b.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> b.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> b.delete()
        else -> b.get()
    }
    // The Authorization header is added only when a token is given, so calls without one go out
    // with no credentials.
    if (token != null) b.header("Authorization", "Bearer $token")
    try {
        P8SuperApi.client.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (resp.isSuccessful) {
                // Unit 类型不解析响应体，直接视为成功
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return@withContext ApiResult.Ok(Unit as T)
                }
                val value = if (text.isBlank()) null
                else P8SuperApi.json.decodeFromString<T>(P8SuperApi.json.serializersModule.serializer<T>(), text)
                value?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (e: Throwable) {
        // A decode error is reported with this same network-error prefix, which uses the
        // exception's class name when it has no message.
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
