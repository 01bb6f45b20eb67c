/*
 * Sends one blocking HTTP call to P8SuperApi.base plus path and turns every response, and any
 * exception thrown while executing or parsing, into an ApiResult, decoding JSON into the reified
 * T.
 */
package com.calvelia.p8super.data

import kotlin.Unit
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend inline fun <reified T> transferOwnerRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Only POST, PUT and PATCH attach a JSON body, with null sent as an empty string; unknown
    // methods fall back to GET.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // Unit skips parsing, so an empty success body still yields Ok; the return exits
                // the whole function from inside the inline use block.
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return ApiResult.Ok(Unit as T)
                }
                val parsed = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<T>(text)
                if (parsed == null) ApiResult.Err("服务器返回空响应")
                else ApiResult.Ok(parsed)
            } else {
                // A 401 maps to Unauthorized only when unauthorizedIsSignal is set; other failures
                // go through explain with the status code and body text.
                if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
