/*
 * Performs a single request through the shared client for the subscription list and maps the
 * response to ApiResult<SubscriptionListOut>. Headers and body are set first, then the call runs
 * and the whole body is read as text before the status picks the outcome.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun listSubscriptionsRequest(path: String, method: String, body: String?, token: String?, unauthorizedIsSignal: Boolean): ApiResult<SubscriptionListOut> {
    val builder = Request.Builder().url(P8SuperApi.base + path).header("User-Agent", "P8Super-Android")
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        else -> builder.get()
    }
    // The bearer header is added only when a token is given, so a null token sends the call
    // without credentials.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return runCatching {
        P8SuperApi.client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            when {
                resp.isSuccessful -> {
                    if (SubscriptionListOut::class == Unit::class) {
                        ApiResult.Ok(Unit as SubscriptionListOut)
                    } else {
                        val value: SubscriptionListOut? = if (text.isBlank()) null else P8SuperApi.json.decodeFromString(text)
                        value?.let { ApiResult.Ok(it) } ?: ApiResult.Err("服务器返回空响应")
                    }
                }
                // A 401 maps to Unauthorized only when unauthorizedIsSignal is true; with false it
                // drops to the next branch and goes through P8SuperApi.explain like any other
                // failure status.
                resp.code == 401 && unauthorizedIsSignal -> ApiResult.Unauthorized("登录已失效，请重新登录")
                else -> ApiResult.Err(P8SuperApi.explain(resp.code, text))
            }
        }
    }.getOrElse { e -> ApiResult.Err("网络错误：${e.message ?: e.javaClass.simpleName}") }
}
