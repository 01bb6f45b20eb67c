/*
 * Performs one call for room members and similar endpoints, returning ApiResult<T> for a reified
 * T. The request is assembled in one builder chain, executed on P8SuperApi.client, and its body
 * read to a string inside use. The status then picks the branch: Unit skips decoding, other types
 * decode non-blank text, and failures go to Unauthorized or explain. Thrown errors are caught and
 * reported as Err.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> roomMembersRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
        val req = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
            .apply {
                // Unrecognised method strings are sent as GET. POST, PUT and PATCH send an empty
                // JSON body when body is null.
                when (method) {
                    "GET" -> get()
                    "POST" -> post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PUT" -> put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "PATCH" -> patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
                    "DELETE" -> delete()
                    else -> get()
                }
                // With a null token the request goes out without an Authorization header.
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()
        return try {
            P8SuperApi.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // Unit skips decoding entirely, so success responses with no body still return
                    // Ok.
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as T)
                    } else {
                        // Blank means empty or whitespace only. For example, a body of "  \n" is
                        // treated as no body and gives the empty-response Err.
                        val parsed: T? = if (text.isBlank()) null
                        else P8SuperApi.json.decodeFromString(serializer<T>(), text)
                        if (parsed != null) ApiResult.Ok(parsed)
                        else ApiResult.Err("服务器返回空响应")
                    }
                } else {
                    // Every 2xx was handled above, so only failed statuses reach this line,
                    // including a 401 when the flag is off.
                    if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                    else ApiResult.Err(P8SuperApi.explain(resp.code, text))
                }
            }
        } catch (e: Throwable) {
            // Network errors and JSON decode failures both end here as Err, using the class name
            // when the message is null.
            ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
        }
}
