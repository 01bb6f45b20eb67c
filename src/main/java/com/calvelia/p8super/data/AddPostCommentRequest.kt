/*
 * Sends one HTTP call to the P8Super API on the IO dispatcher and reports it as an ApiResult of
 * CommentCreateOut. The URL is P8SuperApi.base plus path, the verb comes from method, and a JSON
 * body and bearer token are added when given. The call runs synchronously, and its body text is
 * read once. That text is then decoded on success, turned into Unauthorized, or passed with the
 * status code to P8SuperApi.explain.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun addPostCommentRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<CommentCreateOut> = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    // Any method string not listed falls back to GET; for POST, PUT and PATCH a null body becomes
    // an empty JSON-typed body, so body = null with "POST" sends zero bytes.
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
        // use closes the response even if decoding throws, and any thrown error, a JSON decode
        // failure included, ends in the catch as an Err carrying the message or the class name.
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (response.isSuccessful) {
                if (CommentCreateOut::class == Unit::class) ApiResult.Ok(Unit as CommentCreateOut) else {
                    val decoded = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<CommentCreateOut>(text)
                    // A 2xx reply with a blank or whitespace-only body gives Err, never Ok.
                    if (decoded == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(decoded)
                }
            } else if (response.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(response.code, text))
        }
    } catch (e: Throwable) { ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
