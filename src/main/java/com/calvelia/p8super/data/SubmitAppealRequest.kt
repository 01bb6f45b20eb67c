/*
 * Sends one HTTP call to the P8Super API and maps the outcome to an ApiResult of OkOut. It builds
 * the request from the base URL plus path, the method and an optional bearer token, and runs it on
 * the shared client. A success, a 401 or any other code then becomes Ok, Unauthorized or Err, and
 * a thrown error also becomes Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun submitAppealRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // A null body is sent as an empty JSON body for PUT, POST and PATCH, while GET and DELETE
    // ignore it.
    val requestBody = (body ?: "").toRequestBody(P8SuperApi.JSON_TYPE)
    // Unknown methods fall back to GET
    when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(requestBody)
        "POST" -> builder.post(requestBody)
        "PATCH" -> builder.patch(requestBody)
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // The body was read once inside use, so the response is closed on every branch and the
            // error path can still pass the text to explain.
            when {
                response.isSuccessful -> {
                    @Suppress("UNCHECKED_CAST")
                    val success = if (OkOut::class == Unit::class) {
                        Unit as OkOut
                    } else if (responseBody.isBlank()) {
                        null
                    } else {
                        P8SuperApi.json.decodeFromString(OkOut.serializer(), responseBody)
                    }
                    success?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                }
                // A 401 becomes Unauthorized only when the caller asks for it; otherwise it goes
                // through explain like any other failing code.
                response.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(response.code, responseBody))
            }
        }
    } catch (error: Throwable) {
        ApiResult.Err("网络错误：" + (error.message ?: error::class.java.simpleName))
    }
}
