/*
 * Sends one blocking HTTP call on the IO dispatcher and turns its outcome into an ApiResult. A
 * success gives the decoded body, or Unit. A 401 gives Unauthorized when flagged. Any other
 * status, a blank body or any thrown exception gives Err. The function is inline with a reified T
 * so that the Unit check and the serializer lookup both see the real type.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> myGroupApplicationsRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    // The URL is base and path joined by plain string concatenation, with no slash added between
    // them.
    val reqBuilder = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> reqBuilder.get()
        "POST" -> reqBuilder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> reqBuilder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> reqBuilder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> reqBuilder.delete()
        else -> reqBuilder.get()
    }
    // A null token sends the request with no Authorization header at all.
    if (token != null) reqBuilder.header("Authorization", "Bearer $token")

    runCatching {
        P8SuperApi.client.newCall(reqBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // Unit responses need no body; anything else must parse from a non-blank body
                if (T::class == Unit::class) @Suppress("UNCHECKED_CAST") ApiResult.Ok(Unit as T)
                else {
                    val parsed: T? = text.takeIf { it.isNotBlank() }
                        ?.let { P8SuperApi.json.decodeFromString<T>(it) }
                    if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("服务器返回空响应")
                }
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                // When unauthorizedIsSignal is false, a 401 lands here too and is explained like
                // any other error status.
                ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { t -> ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}") }
}
