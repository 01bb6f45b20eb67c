/*
 * Builds a request from a path, verb and optional body, runs it blocking on the IO dispatcher, and
 * folds every outcome into an ApiResult.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 发送请求并将响应解析为 ApiResult。 */
internal suspend inline fun <reified OkOut : Any> hangupVoiceCallRequest(
    path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // Unrecognised verbs fall back to GET; a null body is sent as an empty JSON body for POST,
    // PATCH and PUT.
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> req.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    token?.let { req.header("Authorization", "Bearer $it") }
    // Exceptions from the call or from decoding become Err with their message, or the exception
    // class name when the message is null.
    runCatching {
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // A Unit result ignores the body; otherwise a blank body yields Err instead of a
                // decode attempt.
                if (OkOut::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as OkOut)
                } else {
                    val parsed: OkOut? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<OkOut>(text)
                    if (parsed == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(parsed)
                }
            } else {
                // A 401 becomes Unauthorized only when the caller opts in; otherwise it gets the
                // same Err as other failure codes.
                if (resp.code == 401 && unauthorizedIsSignal)
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
