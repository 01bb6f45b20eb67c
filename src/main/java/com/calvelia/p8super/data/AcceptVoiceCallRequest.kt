/*
 * Builds and runs a single HTTP call to P8SuperApi.base plus path and maps the result to
 * ApiResult<VoiceCallOut>. The method and body are set first, then the bearer token when one is
 * given. The call runs through OkHttp's blocking execute on the caller's dispatcher, since no
 * withContext is used. The response text is read once and serves both the JSON decode on 2xx and
 * explain on any other status. A 401 is split out only on request.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * P8SuperApi.acceptVoiceCall 的请求实现：按 method 构造请求、附带 token，
 * 并把响应或异常映射为 ApiResult。
 */
internal suspend fun acceptVoiceCallRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<VoiceCallOut> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Methods other than the five listed are sent as GET. A null body becomes an empty JSON body.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // Without a token the request carries no Authorization header.
    if (token != null) {
        builder.header("Authorization", "Bearer $token")
    }
    // Any exception becomes Err with the 网络错误 prefix plus its message. When the message is null,
    // the exception's simple class name is used instead.
    return runCatching {
        // use releases the response even when decoding throws.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Checked top to bottom: a successful 401 cannot occur, so the Unauthorized branch
            // only sees failures.
            when {
                resp.isSuccessful -> {
                    if (VoiceCallOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as VoiceCallOut)
                    } else {
                        // A successful response with a blank body is reported as Err.
                        val parsed = if (text.isBlank()) null
                            else P8SuperApi.json.decodeFromString<VoiceCallOut>(text)
                        when (parsed) {
                            // For example, a 200 whose body is only whitespace gives Err 服务器返回空响应.
                            null -> ApiResult.Err("服务器返回空响应")
                            else -> ApiResult.Ok(parsed)
                        }
                    }
                }
                // A 401 becomes Unauthorized only when unauthorizedIsSignal is true. Otherwise
                // explain builds the message from the code and body.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
