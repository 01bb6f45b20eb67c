/*
 * Sends one profile request and decodes a 2xx body as MeOut using the shared json. A blank 2xx
 * body gives Err, a 401 gives Unauthorized when unauthorizedIsSignal is set, other codes go
 * through explain, and thrown errors become network-error Err values. The call blocks on execute,
 * so updateMe runs it inside io.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun p8SuperUpdateMeRequest(
    path: String,
    method: String,
    bodyJson: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<MeOut> {
        // Path is appended directly to P8SuperApi.base, so it must start with "/".
        val req = Request.Builder().url("${P8SuperApi.base}$path").header("User-Agent", "P8Super-Android")
        // Unknown methods fall back to GET, and a null body becomes an empty JSON-typed body.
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
                        if (MeOut::class == Unit::class) @Suppress("UNCHECKED_CAST") ApiResult.Ok(Unit as MeOut)
                        else {
                            // A decode exception here is caught below and reported as a network
                            // error, not as a bad response.
                            val v: MeOut? = if (raw.isBlank()) null else P8SuperApi.json.decodeFromString(MeOut.serializer(), raw)
                            if (v == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(v)
                        }
                    }
                    // With unauthorizedIsSignal false, a 401 falls through to explain like any
                    // other failure.
                    resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                    else -> ApiResult.Err(P8SuperApi.explain(resp.code, raw))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
        }
}
