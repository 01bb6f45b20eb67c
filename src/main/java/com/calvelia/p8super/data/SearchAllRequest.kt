/*
 * Sends a search request and returns ApiResult<T>, where T is reified so the code can test for
 * Unit at runtime. The flow is: build the Request (verb, optional JSON body, optional bearer
 * token), execute it on P8SuperApi.client, and read the text once. Then either skip decoding,
 * decode with serializer<T>(), or map the failed status to Unauthorized or an explain message.
 * Anything thrown along the way becomes a network-error Err.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> searchAllRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
        // header() replaces any earlier value with the same name, so each request carries exactly
        // one User-Agent and at most one Authorization.
        val req = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
            .apply {
                // Methods other than the five listed fall back to GET, and a null body becomes an
                // empty JSON body.
                when (method) {
                    "GET" -> get()
                    "POST" -> post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PUT" -> put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PATCH" -> patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "DELETE" -> delete()
                    else -> get()
                }
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()
        return try {
            P8SuperApi.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // This is checked before parsing, so Unit calls succeed on any success body,
                    // including an empty one.
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as T)
                    } else {
                        // Blank text maps to null and then to Err, so the decoder never sees an
                        // empty string.
                        val parsed: T? = if (text.isBlank()) null
                        else P8SuperApi.json.decodeFromString(serializer<T>(), text)
                        // For a nullable T, a body of the JSON literal null also ends here as Err,
                        // because parsed is null.
                        if (parsed != null) ApiResult.Ok(parsed)
                        else ApiResult.Err("服务器返回空响应")
                    }
                } else {
                    // A 401 yields Unauthorized only when the caller opts in through
                    // unauthorizedIsSignal. Otherwise explain formats it.
                    if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                    else ApiResult.Err(P8SuperApi.explain(resp.code, text))
                }
            }
        } catch (e: Throwable) {
            // When the exception carries no message, its simple class name is used instead. For
            // example, an IOException with no message shows as 网络错误：IOException.
            ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
        }
}
