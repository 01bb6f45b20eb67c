/*
 * Runs a call whose response body is never decoded: success gives Ok(Unit), and a failure status
 * or exception gives Unauthorized or Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 无返回值请求。 */
internal suspend inline fun leaveRoomRequest(
    path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // A null body on POST, PATCH or PUT is sent as an empty JSON body, and an unknown verb is sent
    // as GET.
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> req.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    // A bearer token is attached only when one is given.
    token?.let { req.header("Authorization", "Bearer $it") }
    runCatching {
        // The body is read even on success so that a failure status can pass its text to explain.
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (Unit::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as Unit)
                } else {
                    val parsed: Unit? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<Unit>(text)
                    if (parsed == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(parsed)
                }
            } else {
                // Unauthorized is returned only for a 401 when unauthorizedIsSignal is true; every
                // other failure status goes through explain.
                if (resp.code == 401 && unauthorizedIsSignal)
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
