/*
 * Performs one request against the P8Super API and returns its result as an ApiResult of
 * PostActionOut. The call gets a fixed User-Agent, and it gets a bearer header only when a token
 * is given. The response text is read once and then decoded on success, or passed to explain on
 * failure.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun subscribeChannelRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<PostActionOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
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
    // With a null token no Authorization header is sent at all, so the server sees an anonymous
    // request.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return try {
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            when {
                response.isSuccessful -> {
                    @Suppress("UNCHECKED_CAST")
                    val success = if (PostActionOut::class == Unit::class) {
                        Unit as PostActionOut
                    } else if (responseBody.isBlank()) {
                        null
                    } else {
                        // A malformed body makes decodeFromString throw, and the catch below turns
                        // that into a network-error Err rather than letting it escape.
                        P8SuperApi.json.decodeFromString(PostActionOut.serializer(), responseBody)
                    }
                    success?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                }
                // When unauthorizedIsSignal is false, a 401 is reported through explain just like
                // a 403 or a 500.
                response.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(response.code, responseBody))
            }
        }
    } catch (error: Throwable) {
        // Catching Throwable covers I/O and decode errors alike, and the class name is used when
        // the exception carries no message.
        ApiResult.Err("网络错误：" + (error.message ?: error::class.java.simpleName))
    }
}
