/*
 * Performs a single call to the backend and reports success, lost login or failure through
 * ApiResult. Method, optional JSON body and optional bearer token shape the request. A successful
 * reply is decoded into T, unless T is Unit. A failed reply's status and body text go to
 * P8SuperApi.explain, and a thrown exception's message becomes the Err text.
 */
package com.calvelia.p8super.data

import kotlin.io.use
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// -- internal helper ----------------------------------------------------------

internal suspend inline fun <reified T : Any> listMessagesRequest(
    path: String,
    method: String = "GET",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = false,
): ApiResult<T> {
    // path is joined directly onto base with no separator added.
    val reqBuilder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")

    when (method) {
        "GET" -> reqBuilder.get()
        "PUT" -> reqBuilder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "POST" -> reqBuilder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> reqBuilder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> reqBuilder.delete()
        else -> reqBuilder.get()
    }
    // The Authorization header is only set when a token is supplied.
    token?.let { reqBuilder.header("Authorization", "Bearer $it") }

    return try {
        val call = P8SuperApi.client.newCall(reqBuilder.build())
        // execute() is synchronous, so the caller's thread waits for the reply.
        call.execute().use { resp ->
            val respStr = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return ApiResult.Ok(Unit as T)
                    }
                    // A blank success body is reported as an empty-response Err rather than
                    // decoded.
                    val parsed: T? = if (respStr.isBlank()) null else {
                        P8SuperApi.json.decodeFromString(
                            kotlinx.serialization.serializer<T>(),
                            respStr,
                        )
                    }
                    if (parsed == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(parsed)
                }
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, respStr))
            }
        }
    } catch (e: Throwable) {
        // Uses the exception's class name when it has no message.
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
