/*
 * Performs one HTTP call to P8SuperApi.base plus the given path on the IO dispatcher and turns
 * every outcome into an ApiResult. request fixes the result type to OkOut and passes its arguments
 * through unchanged. Failure statuses become Unauthorized or Err, and a successful body is decoded
 * with the reified type's serializer.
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
    // Matching is exact, so a lowercase or unlisted method is sent as GET; only POST, PUT and
    // PATCH carry body, as JSON, with null sent as an empty body.
    when (method) {
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // When unauthorizedIsSignal is false, a 401 goes through explain like any other
                // failure status.
                if (resp.code == 401 && unauthorizedIsSignal) return@use ApiResult.Unauthorized("登录已失效，请重新登录")
                ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            } else if (T::class == kotlin.Unit::class) {
                @Suppress("UNCHECKED_CAST") ApiResult.Ok(kotlin.Unit as T)
            } else {
                // Malformed JSON throws here and is caught below, so the caller gets an Err with
                // the network-error prefix rather than an exception.
                val data = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(serializer<T>(), raw)
                if (data == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(data)
            }
        }
    } catch (e: Throwable) { ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
object MarkAllNotificationsReadAltRequest {
    suspend fun request(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<OkOut> = requestInline(path, method, body, token, unauthorizedIsSignal)
}
