/*
 * Sends a request to the P8Super API and maps the response to an ApiResult of FriendOut. The
 * builder gets its URL, method, body and optional bearer token first. The response then yields
 * decoded data, Unauthorized or Err, and any exception becomes Err.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun blockFriendRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<FriendOut> {
    return try {
        val builder = Request.Builder()
            .url(P8SuperApi.base + path)
            .header("User-Agent", "P8Super-Android")
        // Methods other than the five listed are sent as GET, and a missing body becomes an empty
        // JSON body.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        if (token != null) builder.header("Authorization", "Bearer $token")
        // The if chain's value is the lambda's result and so the function's result, and use closes
        // the response afterwards.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                (if (FriendOut::class == Unit::class) {
                    ApiResult.Ok(Unit as FriendOut)
                } else if (raw.isBlank()) {
                    ApiResult.Err("服务器返回空响应")
                } else {
                    ApiResult.Ok(P8SuperApi.json.decodeFromString(FriendOut.serializer(), raw))
                })
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(resp.code, raw))
            }
        }
    } catch (e: Throwable) {
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
