/*
 * Sends one HTTP call to the P8Super base URL on the IO dispatcher and turns the response into an
 * ApiResult holding a ChannelPinOut, an Unauthorized signal or an error message, so no exception
 * reaches the caller.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Inner engine of pinChannel (see [P8SuperApi.request]). */
@Suppress("UNCHECKED_CAST", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal suspend fun pinChannelRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<ChannelPinOut> {
    // The body is built even for GET and DELETE, where it goes unused; a null body becomes an
    // empty JSON-typed body.
    val rb = (body ?: "").toRequestBody(P8SuperApi.JSON_TYPE)
    val req = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Any method other than the five listed, including lowercase names, is sent as GET.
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
                    if (ChannelPinOut::class == Unit::class) return@use ApiResult.Ok(Unit as ChannelPinOut)
                    // A successful response with a blank body yields Err rather than Ok.
                    val data = if (raw.isBlank()) null
                        else P8SuperApi.json.decodeFromString(ChannelPinOut.serializer(), raw)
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
            // Parse failures land here too; when the exception has no message, its class name is
            // shown instead.
            ApiResult.Err("网络错误：" + (e.message ?: e.javaClass.simpleName))
        }
    }
}
