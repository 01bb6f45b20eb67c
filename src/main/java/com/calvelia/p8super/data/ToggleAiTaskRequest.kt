/*
 * Issues a single HTTP request to the P8Super API and wraps the reply in an ApiResult of OkOut.
 * The method string picks the builder call and the token adds a bearer header. The shared client
 * runs the request, and status, body and exceptions are folded into Ok, Unauthorized or Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun toggleAiTaskRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> {
    val builder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // Method matching is case-sensitive, so for example "post" matches no branch and is sent as a
    // GET without this body.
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
                    // A 2xx reply with a blank body yields Err instead of Ok, because there is
                    // nothing to decode into OkOut.
                    success?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                }
                // A 401 is reported as Unauthorized only when unauthorizedIsSignal is true;
                // otherwise explain builds the message.
                response.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(response.code, responseBody))
            }
        }
    } catch (error: Throwable) {
        ApiResult.Err("网络错误：" + (error.message ?: error::class.java.simpleName))
    }
}
