/*
 * Uploads one file as the multipart form field "file", trying three paths in order until one
 * answers with something other than 404 or 405. A 401 stops at once with Unauthorized. Other
 * failures, including thrown exceptions, are remembered and the next path is tried. A success
 * accepts either an envelope holding media or flat url, name, size, mime and kind fields, with
 * blank values filled from the arguments. The call blocks and is run inside io.
 */
package com.calvelia.p8super.data

import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun p8SuperUploadMediaRequest(
    mime: String,
    filename: String,
    bytes: ByteArray,
    token: String,
): ApiResult<MediaOut> {
        // A blank mime falls back to a generic binary type; a malformed non-blank value makes
        // toMediaType throw before any request is sent.
        val mt = (if (mime.isBlank()) "application/octet-stream" else mime).toMediaType()
        // One body object serves every attempt; a byte-array body can be written more than once.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody(mt))
            .build()

        // Tried in this order; a 404 or 405 means the path is not served, and the loop moves on
        // without recording an error.
        val endpoints = listOf("/api/v1/media", "/api/v1/files", "/api/v1/upload")
        var lastErr = "上传失败"
        for (p in endpoints) {
            val req = Request.Builder().url("${P8SuperApi.base}$p").header("User-Agent", "P8Super-Android")
                .header("Authorization", "Bearer $token").post(body).build()
            try {
                P8SuperApi.client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // return@use leaves only this attempt, so the loop continues with the next
                    // path.
                    if (resp.code == 404 || resp.code == 405) return@use
                    if (resp.code == 401) {
                        // A non-local return ends the whole function, so later paths are not
                        // tried.
                        return ApiResult.Unauthorized("登录已失效，请重新登录")
                    }
                    if (!resp.isSuccessful) {
                        // Kept as the error to report if no later path succeeds; a later 404 or
                        // 405 leaves it unchanged.
                        lastErr = P8SuperApi.explain(resp.code, raw)
                        return@use
                    }
                    // A body that is not valid JSON gives null and ends in the empty-upload
                    // message.
                    val env = runCatching { P8SuperApi.json.decodeFromString<MediaUploadOut>(raw) }.getOrNull()
                    when {
                        // A nested media object takes precedence over any flat fields.
                        env?.media != null -> return ApiResult.Ok(env.media)
                        // For a flat reply, a blank name or mime comes from the arguments and a
                        // size of 0 or less comes from bytes.size; for example, a 2048-byte photo
                        // reported with size 0 becomes 2048.
                        env != null && env.url.isNotBlank() -> return ApiResult.Ok(
                            MediaOut(
                                url = env.url,
                                name = env.name.ifBlank { filename },
                                size = if (env.size > 0) env.size else bytes.size.toLong(),
                                mime = env.mime.ifBlank { mime },
                                kind = env.kind,
                            )
                        )
                        else -> lastErr = env?.error?.takeIf { it.isNotBlank() } ?: "上传返回为空"
                    }
                }
            } catch (e: Throwable) { lastErr = "网络错误：${e.message ?: e.javaClass.simpleName}" /* try next endpoint */ }
        }
        // Reached only after every endpoint fails; "上传失败" remains if each was 404/405.
        return ApiResult.Err(lastErr)
}
