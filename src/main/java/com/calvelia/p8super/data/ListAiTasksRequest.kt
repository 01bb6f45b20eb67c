/*
 * Fetches the AI task list for one role with a GET to /api/ai/tasks and decodes the reply as
 * TaskListOut. The role_id and limit query values, with limit defaulting to 50, are each passed
 * through P8SuperApi.enc. This file's own private doRequest runs the call on the IO dispatcher and
 * reports the outcome as an ApiResult value.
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
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    // With a null token no Authorization header is sent, so the request goes out without
    // credentials.
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        P8SuperApi.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                // Because T is reified, a Unit result skips decoding and succeeds even when the
                // body is empty.
                if (T::class == Unit::class) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(Unit as T)
                } else {
                    // A blank success body yields Err rather than Ok. A body that fails to decode
                    // as T throws, and the catch below reports it with the network-error prefix.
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

/** 列出任务。 */
suspend fun listAiTasksRequest(roleId: Int, token: String?, unauthorizedIsSignal: Boolean = true, limit: Int = 50): ApiResult<TaskListOut> =
    doRequest("/api/ai/tasks?role_id=" + P8SuperApi.enc(roleId.toString()) + "&limit=" + P8SuperApi.enc(limit.toString()), "GET", null, token, unauthorizedIsSignal)
