/*
 * Likes a post by POSTing an empty body to /api/posts/{id}/like, with the id passed through
 * P8SuperApi.enc, and decodes the reply as PostActionOut. The file-private doRequest builds the
 * OkHttp request on P8SuperApi.base and runs the blocking call on the IO dispatcher. It then turns
 * the status and body into Ok, Unauthorized or Err.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend inline fun <reified T : Any> doRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<T> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
        .url("${P8SuperApi.base}$path")
        .header("User-Agent", "P8Super-Android")
    // Any method string other than the five listed goes out as GET. A null body on POST, PUT or
    // PATCH becomes an empty body typed P8SuperApi.JSON_TYPE.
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
        // use closes the response on every branch. The body is read before branching so that the
        // error path can pass it to P8SuperApi.explain.
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as T)
                } else {
                    val obj = if (text.isBlank()) null
                    else P8SuperApi.json.decodeFromString(serializer<T>(), text)
                    obj?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                }
            } else if (response.code == 401 && unauthorizedIsSignal) {
                ApiResult.Unauthorized("登录已失效，请重新登录")
            } else {
                ApiResult.Err(P8SuperApi.explain(response.code, text))
            }
        }
    } catch (e: Throwable) {
        ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}")
    }
}

/** 帖子点赞。 */
suspend fun likePostRequest(id: Int, token: String?, unauthorizedIsSignal: Boolean = true): ApiResult<PostActionOut> =
    doRequest("/api/posts/${P8SuperApi.enc(id.toString())}/like", "POST", null, token, unauthorizedIsSignal)
