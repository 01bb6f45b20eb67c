/*
 * Performs a single request against P8SuperApi.base plus path and returns an ApiResult instead of
 * throwing from the call; it is inline with a reified T so the type can be checked and decoded at
 * runtime.
 */
package com.calvelia.p8super.data

import kotlin.Unit
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend inline fun <reified T> updateAiRoleRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // The bearer header is added only for a non-null token, so calls without one send no
    // Authorization header.
    if (token != null) builder.header("Authorization", "Bearer $token")

    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return ApiResult.Ok(Unit as T)
                }
                // A blank success body becomes an Err rather than a decode attempt; malformed JSON
                // throws and lands in the catch below.
                val parsed = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<T>(text)
                if (parsed == null) ApiResult.Err("服务器返回空响应")
                else ApiResult.Ok(parsed)
            } else {
                if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        // Any Throwable from the call or decoding is reported with its message, or with its class
        // simple name when the message is null.
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
