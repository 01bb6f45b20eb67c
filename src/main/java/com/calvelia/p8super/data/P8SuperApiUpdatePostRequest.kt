/*
 * Sends one post request and decodes a 2xx reply as OkOut with the shared json, using the same
 * outcome rules as P8SuperApi.request. An empty success body becomes Err, a 401 becomes
 * Unauthorized only when unauthorizedIsSignal is true, and other statuses become explain text.
 * Exceptions are caught and turned into Err. It blocks the calling thread, which is why updatePost
 * wraps it in io.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun p8SuperUpdatePostRequest(
    path: String,
    method: String,
    bodyJson: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> {
        // Path is joined onto P8SuperApi.base without a separator, so it needs a leading "/".
        val req = Request.Builder().url("${P8SuperApi.base}$path").header("User-Agent", "P8Super-Android")
        // Any method name other than the four listed sends GET; a null body is sent as an empty
        // body.
        when (method) {
            "POST"   -> req.post((bodyJson ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PUT"    -> req.put((bodyJson ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "PATCH"  -> req.patch((bodyJson ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
            "DELETE" -> req.delete()
            else     -> req.get()
        }
        if (token != null) req.header("Authorization", "Bearer $token")
        return try {
            P8SuperApi.client.newCall(req.build()).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    resp.isSuccessful -> {
                        if (OkOut::class == Unit::class) @Suppress("UNCHECKED_CAST") ApiResult.Ok(Unit as OkOut)
                        else {
                            // Malformed JSON in a 2xx body throws here and ends in the catch as a
                            // network-error message.
                            val v: OkOut? = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(OkOut.serializer(), raw)
                            if (v == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(v)
                        }
                    }
                    // A 401 counts as a session signal only when the caller asks for it; otherwise
                    // it is explained with its status code.
                    resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                    else -> ApiResult.Err(P8SuperApi.explain(resp.code, raw))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
        }
}
