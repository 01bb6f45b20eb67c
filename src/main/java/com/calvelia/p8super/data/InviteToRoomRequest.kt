/*
 * Sends one HTTP call and turns the response into an ApiResult of the reified type: success bodies
 * are decoded as JSON, failure statuses become Err or Unauthorized, and thrown exceptions become
 * Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 发送请求并将响应解析为 ApiResult。 */
internal suspend inline fun <reified OkOut : Any> inviteToRoomRequest(
    path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    // For example, a "HEAD" verb is sent as GET; the body argument is only used by POST, PATCH and
    // PUT.
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> req.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    // The bearer header is added only when a token is given, so a null token sends an anonymous
    // request.
    token?.let { req.header("Authorization", "Bearer $it") }
    runCatching {
        // The call blocks, which is why the whole function runs on Dispatchers.IO; use closes the
        // response once the body is read.
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (OkOut::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as OkOut)
                } else {
                    // A body that is not valid JSON for the type throws here and ends up as Err
                    // through runCatching.
                    val parsed: OkOut? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<OkOut>(text)
                    if (parsed == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(parsed)
                }
            } else {
                if (resp.code == 401 && unauthorizedIsSignal)
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
