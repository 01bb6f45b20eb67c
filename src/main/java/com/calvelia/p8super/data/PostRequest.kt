/*
 * Performs the request behind post: sends the given method, path and optional JSON body with an
 * optional bearer token, then reports a decoded PostOut, an Unauthorized result or an Err message.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Inner engine of post (see [P8SuperApi.request]). */
@Suppress("UNCHECKED_CAST", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal suspend fun postRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<PostOut> {
    val rb = (body ?: "").toRequestBody(P8SuperApi.JSON_TYPE)
    val req = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Example: method "OPTIONS" falls to the else branch and is sent as a GET.
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post(rb)
        "PUT" -> req.put(rb)
        "PATCH" -> req.patch(rb)
        "DELETE" -> req.delete()
        else -> req.get()
    }
    if (token != null) req.header("Authorization", "Bearer $token")
    return withContext(Dispatchers.IO) {
        try {
            P8SuperApi.client.newCall(req.build()).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                if (resp.isSuccessful) {
                    if (PostOut::class == Unit::class) return@use ApiResult.Ok(Unit as PostOut)
                    // Decoding uses the shared json instance; a malformed reply throws and is
                    // caught below as an Err.
                    val data = if (raw.isBlank()) null
                        else P8SuperApi.json.decodeFromString(PostOut.serializer(), raw)
                    data?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                } else if (resp.code == 401 && unauthorizedIsSignal) {
                    // 401 is reported as Unauthorized only when the caller asks for it;
                    // otherwise it becomes a generic Err.
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                } else {
                    // Non-2xx codes, and 401 when unauthorizedIsSignal is false, get a message
                    // from explain built from the status and raw body.
                    ApiResult.Err(P8SuperApi.explain(resp.code, raw))
                }
            }
        } catch (e: Throwable) {
            // Any failure, I/O or decoding, becomes an Err prefixed with a fixed network-error
            // text.
            ApiResult.Err("网络错误：" + (e.message ?: e.javaClass.simpleName))
        }
    }
}
