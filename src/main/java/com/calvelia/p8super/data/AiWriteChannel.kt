/*
 * Performs a single HTTP call, with or without a token, on the IO dispatcher and classifies the
 * result as Ok, Unauthorized or Err for the reified type O. Success bodies are decoded with json,
 * and failed responses carry explain's text built from the status code and raw body.
 */
package com.calvelia.p8super.data

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** AI 写端点 —— 返回 OkOut。 */
internal suspend inline fun <reified O> P8SuperApi.aiWriteChannel(
    path: String, method: String, body: String?, token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<O> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post((body ?: "").toRequestBody(JSON_TYPE))
        "PUT" -> req.put((body ?: "").toRequestBody(JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    // Without a token the request goes out with no Authorization header at all.
    if (token != null) req.header("Authorization", "Bearer $token")

    try {
        client.newCall(req.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // When O is Unit the body is ignored, so an empty 2xx reply still counts as
                // Ok(Unit).
                val o = if (O::class == Unit::class) Unit as O
                else if (raw.isBlank()) null
                else json.decodeFromString<O>(raw)
                if (o == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(o)
            } else if (resp.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else ApiResult.Err(explain(resp.code, raw))
        }
    } catch (e: Throwable) {
        ApiResult.Err("网络错误：${e.message ?: e::class.java.simpleName}")
    }
}
