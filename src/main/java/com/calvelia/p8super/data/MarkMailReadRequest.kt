/*
 * Sends a single HTTP request to P8SuperApi.base plus path on the IO dispatcher and maps the
 * response to an ApiResult typed as OkOut. The object's request passes every argument through
 * unchanged. The status code picks the branch: 401 with unauthorizedIsSignal gives Unauthorized,
 * other failures give Err, and 2xx bodies are decoded.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Building the request may throw; only the call and the response handling are turned into ApiResult.Err.
private suspend inline fun <reified T> requestInline(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<T> = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    when (method) {
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // Without a token no Authorization header is sent; an empty token still sends a bare Bearer
    // prefix.
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        // use closes the response on every branch, including the early return for 401.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                if (resp.code == 401 && unauthorizedIsSignal) return@use ApiResult.Unauthorized("登录已失效，请重新登录")
                ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            } else if (T::class == kotlin.Unit::class) {
                // A Unit result skips decoding, so any 2xx body counts as success; with OkOut as
                // T, request never reaches this branch.
                @Suppress("UNCHECKED_CAST") ApiResult.Ok(kotlin.Unit as T)
            } else {
                val data = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(serializer<T>(), raw)
                if (data == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(data)
            }
        }
    } catch (e: Throwable) { ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
object MarkMailReadRequest {
    suspend fun request(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<OkOut> = requestInline(path, method, body, token, unauthorizedIsSignal)
}
