/*
 * Sends a single HTTP call to P8SuperApi.base plus path and returns it as ApiResult<T>. The whole
 * call runs inside withContext(Dispatchers.IO), so OkHttp's blocking execute does not tie up the
 * caller's dispatcher. The builder receives the method, the body and, when present, a bearer
 * token. The response is read to text once and is decoded as T on success or handed to explain
 * otherwise. The inline reified T lets the Unit check and the JSON decoder use the real type.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call site is expanded with its own concrete T, so createPostRequest<Unit> never decodes the
 * body.
 */
internal suspend inline fun <reified T> createPostRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Written only after a response arrives. It stays empty when the call fails before that.
    var responseText = ""
    // Unknown methods fall back to GET; a null body goes out as an empty JSON body.
    when (method) {
        "GET" -> request.get()
        "POST" -> request.post((body.orEmpty()).toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> request.put((body.orEmpty()).toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> request.patch((body.orEmpty()).toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> request.delete()
        else -> request.get()
    }
    // Without a token no Authorization header is added.
    if (token != null) request.header("Authorization", "Bearer $token")

    // Transport and JSON decode exceptions both end up here as Err with the network-error prefix.
    runCatching {
        P8SuperApi.client.newCall(request.build()).execute().use { response ->
            responseText = response.body?.string().orEmpty()
            when {
                response.isSuccessful -> {
                    // Unit skips JSON decoding, so a successful empty or non-JSON body still
                    // yields Ok.
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as T)
                    } else {
                        // A blank body counts as an empty response rather than a parse failure
                        (if (responseText.isBlank()) null else P8SuperApi.json.decodeFromString<T>(responseText))
                            ?.let { ApiResult.Ok(it) }
                            ?: ApiResult.Err("服务器返回空响应")
                    }
                }
                // A 401 becomes Unauthorized only when the caller asks for it; otherwise explain
                // reports it like any other failure.
                response.code == 401 && unauthorizedIsSignal -> {
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                }
                else -> {
                    // Non-401 failures, and 401s when unauthorizedIsSignal is false, pass both the
                    // status code and the raw body text to explain.
                    ApiResult.Err(P8SuperApi.explain(response.code, responseText))
                }
            }
        }
    }.getOrElse { error ->
        ApiResult.Err("网络错误：${error.message ?: error::class.java.simpleName}")
    }
}
