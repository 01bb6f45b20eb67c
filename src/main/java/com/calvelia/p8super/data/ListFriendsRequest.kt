/*
 * Fetches the friend list with a GET to /api/friends, sending the token as a Bearer header when
 * one is given, and decodes the reply as FriendListOut. doRequest is private to this file. It
 * catches any Throwable raised while executing or decoding and returns it as Err, so HTTP, network
 * and parse failures all arrive as ApiResult values.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend inline fun <reified T : Any> doRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as T)
                } else {
                    val obj = if (text.isBlank()) null
                    else P8SuperApi.json.decodeFromString(serializer<T>(), text)
                    obj?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                }
            } else if (response.code == 401 && unauthorizedIsSignal) {
                // Only a 401 with unauthorizedIsSignal set to true becomes Unauthorized. Passing
                // false sends a 401 down the generic Err path, together with the server's text.
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(response.code, text))
            }
        }
    } catch (e: Throwable) {
        // An exception with a null message is named by its class instead, so an IOException
        // without a message gives the prefix followed by IOException.
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}

/** 列出好友。 */
suspend fun listFriendsRequest(token: String?, unauthorizedIsSignal: Boolean = true): ApiResult<FriendListOut> =
    doRequest("/api/friends", "GET", null, token, unauthorizedIsSignal)
