/*
 * Builds one OkHttp call from a path, verb, optional JSON body and optional bearer token, runs it
 * blocking on the IO dispatcher, and turns every outcome into an ApiResult: a decoded success, an
 * unauthorized signal or error text.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Sends a JSON request to the backend and maps the reply to an [ApiResult]; used by delete wrappers. */
suspend inline fun <reified OkOut> deletePostCommentRequest(
    path: String,
    method: String,
    body: String?,
    token: String?,
    unauthorizedIsSignal: Boolean,
): ApiResult<OkOut> = withContext(Dispatchers.IO) {
    // The base and the path are joined as they are, with no separator inserted.
    val url = "${P8SuperApi.base}$path"
    val builder = Request.Builder().url(url).header("User-Agent", "P8Super-Android")
    // Only the exact uppercase verbs match, so any other string, such as "post", becomes a GET;
    // GET and DELETE drop the body, and a null body is sent as an empty JSON-typed body.
    when (method) {
        "POST" -> builder.post((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PUT" -> builder.put((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "PATCH" -> builder.patch((body ?: "").toRequestBody(P8SuperApi.JSON_TYPE))
        "DELETE" -> builder.delete()
        else -> builder.get()
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        // The use block closes the response even when reading or decoding throws.
        P8SuperApi.client.newCall(builder.build()).execute().use { response: Response ->
            val raw = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                val out = when (OkOut::class) {
                    // Unit skips parsing, so any reply body is ignored.
                    Unit::class -> Unit as OkOut
                    else -> if (raw.isBlank()) null else {
                        val serializer = kotlinx.serialization.serializer<OkOut>()
                        P8SuperApi.json.decodeFromString(serializer, raw)
                    }
                }
                if (out == null) ApiResult.Err("\u670d\u52a1\u5668\u8fd4\u56de\u7a7a\u54cd\u5e94") else ApiResult.Ok(out)
            } else {
                if (response.code == 401 && unauthorizedIsSignal)
                    ApiResult.Unauthorized("\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
                else
                    ApiResult.Err(P8SuperApi.explain(response.code, raw))
            }
        }
    } catch (e: Throwable) {
        ApiResult.Err("\u7f51\u7edc\u9519\u8bef\uff1a${e.message ?: e.javaClass.simpleName}")
    }
}
