package com.calvelia.p8super.data

import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Being inline with a reified T lets T::class be compared and decodeFromString<T> find its
 * serializer at each call site.
 */
private suspend inline fun <reified T : Any> requestTyped(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<T> {
    val req = Request.Builder()
        .url("https://www.service-host.example/p8super2" + path)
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
        P8SuperApi.client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                // Unit results skip body decoding
                if (T::class == Unit::class) {
                    // The cast holds because T was just checked to be Unit.
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as T)
                } else {
                    // Decoding returns a T or throws, so r is null only for a blank body.
                    val r = if (text.isBlank()) null else P8SuperApi.json.decodeFromString<T>(text)
                    if (r == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(r)
                }
            } else if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(P8SuperApi.explain(resp.code, text))
        }
    } catch (t: Throwable) {
        // Failed decodes land here too and get the network-error text.
        ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
    }
}
