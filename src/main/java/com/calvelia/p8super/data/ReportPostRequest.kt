/*
 * Sends one HTTP call to the API and, on a success status, decodes the body into OkOut. Request
 * building matches removeFriendRequest; the body is read once into text so the same string feeds
 * both decoding and the error explanation.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun reportPostRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<OkOut> {
    val req = Request.Builder()
        .url(P8SuperApi.base + path)
        .header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> req.get()
        "PUT" -> req.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "POST" -> req.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> req.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> req.delete()
        else -> req.get()
    }
    token?.let { req.header("Authorization", "Bearer $it") }
    return try {
        // use closes the response after the body is read, on every branch including a thrown
        // exception.
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // A blank body on success is reported as an empty response
                val r = if (text.isBlank()) null else P8SuperApi.json.decodeFromString(OkOut.serializer(), text)
                if (r == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(r)
            } else if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(resp.code, text))
        }
    } catch (t: Throwable) {
        // This also catches decoding errors from a malformed success body, so they surface under
        // the network-error prefix.
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
