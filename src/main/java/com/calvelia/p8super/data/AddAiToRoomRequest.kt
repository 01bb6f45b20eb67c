/*
 * Performs one HTTP request against P8SuperApi.base plus path and returns
 * ApiResult<MemberListOut>. The method, body, User-Agent and optional bearer token are set on the
 * builder before the call. The call runs with OkHttp's blocking execute on the calling coroutine's
 * dispatcher. The body is read into text once and feeds the decode on success and explain on
 * failure. A 401 maps to Unauthorized only when the caller asks for it.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * P8SuperApi.addAiToRoom 的请求实现：按 method 构造请求、附带 token，
 * 并把响应或异常映射为 ApiResult。
 */
internal suspend fun addAiToRoomRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<MemberListOut> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Any unrecognised method is sent as GET. POST, PATCH and PUT with no body send an empty JSON
    // body.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // A null token leaves out the Authorization header entirely.
    if (token != null) {
        builder.header("Authorization", "Bearer $token")
    }
    // Thrown exceptions, including JSON decoding errors, become Err with the 网络错误 prefix.
    return runCatching {
        // use closes the response after the text is read, including when decoding throws.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    // Only a Unit result type ignores the body. Other types must decode from it.
                    if (MemberListOut::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as MemberListOut)
                    } else {
                        // A blank success body gives Err rather than Ok.
                        val parsed = if (text.isBlank()) null
                            else P8SuperApi.json.decodeFromString<MemberListOut>(text)
                        when (parsed) {
                            // For example, a 201 with an empty body becomes Err 服务器返回空响应.
                            null -> ApiResult.Err("服务器返回空响应")
                            else -> ApiResult.Ok(parsed)
                        }
                    }
                }
                // Success is checked first. A 401 maps to Unauthorized only when
                // unauthorizedIsSignal is set.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
