/*
 * Request routine for the friend calls, generic over a reified T. Each call builds a fresh
 * request, runs it on P8SuperApi.client and reads the body text before branching on the status. A
 * success yields Ok with Unit or a decoded T. A failure yields Unauthorized or an Err from
 * P8SuperApi.explain. runCatching converts any exception into the network-error Err, so the
 * function returns normally on every input.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ---- friends ---------------------------------------------------
internal suspend inline fun <reified T> redeemInviteRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> {
    // The URL is plain string concatenation, so path must supply its own leading slash and any
    // query string. For example, "/x?y=1" is appended to base as is.
    val b = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // An unrecognised method is sent as GET; POST, PATCH and PUT turn a null body into an empty
    // JSON body.
    when (method) {
        "GET" -> b.get()
        "POST" -> b.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> b.delete()
        "PATCH" -> b.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> b.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        else -> b.get()
    }
    if (token != null) b.header("Authorization", "Bearer $token")
    // Any exception, including one thrown while decoding, becomes the network-error Err.
    return runCatching {
        P8SuperApi.client.newCall(b.build()).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            if (resp.isSuccessful) {
                // For Unit the success body is never decoded, so any content is ignored.
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as T)
                } else {
                    // A blank body is reported as an empty response instead of being decoded
                    val decoded: T? = if (txt.isBlank()) null
                    else P8SuperApi.json.decodeFromString<T>(P8SuperApi.json.serializersModule.serializer(), txt)
                    // For a nullable T, a body holding the JSON literal null decodes to null and
                    // gets the same Err as a blank body.
                    if (decoded == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(decoded)
                }
            } else {
                // A 401 is Unauthorized only when unauthorizedIsSignal is true; otherwise explain
                // builds the message.
                if (resp.code == 401 && unauthorizedIsSignal) {
                    // The message is fixed here, and the server's response text is not used for
                    // this case.
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                } else {
                    ApiResult.Err(P8SuperApi.explain(resp.code, txt))
                }
            }
        }
    }.getOrElse { e ->
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
