/*
 * Sends one HTTP request to a path under P8SuperApi.base and turns the outcome into an ApiResult.
 * The request is built, run through the shared client, and its body read as text. That text is
 * then decoded into T, turned into Unauthorized for a flagged 401, or passed with the status to
 * P8SuperApi.explain. Exceptions thrown once the call starts come back as Err.
 */
package com.calvelia.p8super.data

import kotlin.io.use
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// -- internal helper ------------------------------------------------------------

internal suspend inline fun <reified T : Any> listMailRequest(
    path: String,
    method: String = "GET",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = false,
): ApiResult<T> {
    val reqBuilder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")

    // An unknown method falls back to GET. A null body becomes an empty body for PATCH, POST and
    // PUT, while DELETE sends no body even when one is given.
    when (method) {
        "GET" -> reqBuilder.get()
        "PATCH" -> reqBuilder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> reqBuilder.delete()
        "POST" -> reqBuilder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> reqBuilder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        else -> reqBuilder.get()
    }
    token?.let { reqBuilder.header("Authorization", "Bearer $it") }

    return try {
        val call = P8SuperApi.client.newCall(reqBuilder.build())
        call.execute().use { resp ->
            val respStr = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    // Unit callers get Ok without the body being parsed. The return exits the
                    // whole function, and use still closes the response.
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return ApiResult.Ok(Unit as T)
                    }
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
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
