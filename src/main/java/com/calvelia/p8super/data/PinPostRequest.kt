/*
 * Builds and runs a single request against the P8Super base URL, decoding a successful reply into
 * PostActionOut and mapping a 401, other failures and thrown exceptions into ApiResult values.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Inner engine of pinPost (see [P8SuperApi.request]). */
@Suppress("UNCHECKED_CAST", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal suspend fun pinPostRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<PostActionOut> {
    // A missing body becomes an empty string so every method shares one builder; GET and DELETE
    // ignore it.
    val rb = (body ?: "").toRequestBody(P8SuperApi.JSON_TYPE)
    val req = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post(rb)
        "PUT" -> req.put(rb)
        "PATCH" -> req.patch(rb)
        "DELETE" -> req.delete()
        else -> req.get()
    }
    // The bearer header is added only when a token exists, so anonymous calls go out without
    // Authorization.
    if (token != null) req.header("Authorization", "Bearer $token")
    // execute() blocks the thread, so the call runs on Dispatchers.IO; use closes the response on
    // every branch.
    return withContext(Dispatchers.IO) {
        try {
            P8SuperApi.client.newCall(req.build()).execute().use { resp ->
                val raw = resp.body?.string() ?: ""
                if (resp.isSuccessful) {
                    if (PostActionOut::class == Unit::class) return@use ApiResult.Ok(Unit as PostActionOut)
                    val data = if (raw.isBlank()) null
                        else P8SuperApi.json.decodeFromString(PostActionOut.serializer(), raw)
                    data?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                } else if (resp.code == 401 && unauthorizedIsSignal) {
                    // 401 is reported as Unauthorized only when the caller asks for it;
                    // otherwise it becomes a generic Err.
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                } else {
                    ApiResult.Err(P8SuperApi.explain(resp.code, raw))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Err("网络错误：" + (e.message ?: e.javaClass.simpleName))
        }
    }
}
