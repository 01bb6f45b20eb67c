/*
 * Builds and executes one OkHttp request for path under P8SuperApi.base, then classifies the
 * response into Ok, Unauthorized or Err; exceptions from executing the call and from parsing are
 * caught and returned as Err.
 */
package com.calvelia.p8super.data

import kotlin.Unit
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend inline fun <reified T> updateFriendAliasRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // GET and DELETE send no body even when one is passed, and any other method string is treated
    // as GET.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    return try {
        // use closes the response after the body text is read once, whether or not the status
        // succeeds.
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    return ApiResult.Ok(Unit as T)
                }
                val parsed = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<T>(text)
                if (parsed == null) ApiResult.Err("服务器返回空响应")
                else ApiResult.Ok(parsed)
            } else {
                // Passing false for unauthorizedIsSignal makes a 401 an ordinary Err, worded by
                // explain like any other failing status.
                if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    } catch (t: Throwable) {
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
