/*
 * Performs the map search call by building the request from the base URL plus path, running it on
 * the shared client and mapping the response to an ApiResult of PlaceListOut.
 */
package com.calvelia.p8super.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 地图检索所用的底层请求，响应体解析为 [PlaceListOut]。 */
internal suspend fun P8SuperApi.geoSearchRequest(
    path: String,
    method: String = "GET",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = false,
): ApiResult<PlaceListOut> {
    // With the default arguments a call is a GET with no Authorization header, and a 401 is
    // treated as a plain error.
    val b = Request.Builder().url("${P8SuperApi.base}$path").header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> b.get()
        "POST" -> b.post((body ?: "").toRequestBody(JSON_TYPE))
        "PUT" -> b.put((body ?: "").toRequestBody(JSON_TYPE))
        "PATCH" -> b.patch((body ?: "").toRequestBody(JSON_TYPE))
        "DELETE" -> b.delete()
        else -> b.get()
    }
    token?.let { b.header("Authorization", "Bearer $it") }
    return runCatching {
        // The use block closes the response after the body is read, and the body is read before
        // the status check so its text can be passed to explain.
        client.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                if (PlaceListOut::class.java == Unit::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as PlaceListOut)
                } else {
                    // A blank body on a successful status gives Err rather than Ok, because there
                    // is no PlaceListOut to return.
                    val parsed =
                        if (text.isBlank()) null
                        else json.decodeFromString(PlaceListOut.serializer(), text)
                    if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("服务器返回空响应")
                }
            } else if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
            else ApiResult.Err(explain(resp.code, text))
        }
    }.getOrElse { ApiResult.Err("网络错误：${it.message ?: it.javaClass.simpleName}") }
}
