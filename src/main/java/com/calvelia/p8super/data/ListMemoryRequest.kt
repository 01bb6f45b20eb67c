/*
 * Runs a request against P8SuperApi.base with the shared client and wraps the result as Ok,
 * Unauthorized or Err. Type T is reified, so the function can both test T against Unit and look up
 * its serializer at runtime. Reading, decoding and error mapping all happen inside one try, so a
 * network or JSON failure becomes Err.
 */
package com.calvelia.p8super.data

import kotlin.io.use
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ----- 内部 helper ---------------------------------------------------------------

internal suspend inline fun <reified T : Any> listMemoryRequest(
    path: String,
    method: String = "GET",
    body: String? = null,
    token: String? = null,
    unauthorizedIsSignal: Boolean = false,
): ApiResult<T> {
    val reqBuilder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")

    when (method) {
        "GET" -> reqBuilder.get()
        "POST" -> reqBuilder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> reqBuilder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> reqBuilder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> reqBuilder.delete()
        else -> reqBuilder.get()
    }
    if (token != null) reqBuilder.header("Authorization", "Bearer $token")

    return try {
        val call = P8SuperApi.client.newCall(reqBuilder.build())
        // The body is read in full before branching, so the error path can pass it to explain. use
        // closes the response on every exit.
        call.execute().use { resp ->
            val respStr = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    if (T::class == Unit::class) {
                        @Suppress("UNCHECKED_CAST")
                        return ApiResult.Ok(Unit as T)
                    }
                    // Since T is non-null, only a blank body gives null here. For example, an
                    // empty 200 reply becomes Err, while malformed JSON throws and is caught
                    // below.
                    val parsed: T? = if (respStr.isBlank()) null
                    else P8SuperApi.json.decodeFromString(
                        kotlinx.serialization.serializer<T>(),
                        respStr,
                    )
                    if (parsed == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(parsed)
                }
                // Without the flag, a 401 goes through explain like any other failed status.
                resp.code == 401 && unauthorizedIsSignal ->
                    ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, respStr))
            }
        }
    } catch (e: Throwable) {
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}
