/*
 * Performs an API request expected to return a PostListOut and converts the outcome into an
 * ApiResult. Its flow runs from URL and method to an optional bearer header, then a blocking
 * execute on the shared client, then a branch on status. Success decodes the body, 401 may signal
 * Unauthorized, and failures become Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun channelPostsRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<PostListOut> {
    return try {
        val builder = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
        // Unrecognised methods are sent as GET, and a null body becomes an empty JSON-typed body.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        if (token != null) builder.header("Authorization", "Bearer $token")
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                (if (PostListOut::class == Unit::class) {
                    ApiResult.Ok(Unit as PostListOut)
                } else if (raw.isBlank()) {
                    // A successful status with a blank body is still an error, since no
                    // PostListOut can be decoded.
                    ApiResult.Err("服务器返回空响应")
                } else {
                    // A malformed body throws here and ends up in the catch below.
                    ApiResult.Ok(P8SuperApi.json.decodeFromString(PostListOut.serializer(), raw))
                })
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            }
        }
    } catch (e: Throwable) {
        // Any exception, from the network or from decoding, is turned into Err, using the class
        // name when there is no message.
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
