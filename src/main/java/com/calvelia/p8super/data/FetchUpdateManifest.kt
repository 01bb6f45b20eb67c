package com.calvelia.p8super.data

import okhttp3.Request

/**
 * 取回独立发布通道上的版本清单：单发标准 GET，带 `Cache-Control: no-cache`，
 * 不带登录态 header，走 [P8SuperApi.updateClient]。
 * HTTP 失败 → `HTTP <code>`；解析失败 → 固定文案；其余异常 → 异常信息。
 */
internal suspend fun P8SuperApi.fetchUpdateManifest(): ApiResult<UpdateManifestOut> {
    val req = Request.Builder()
        .url("https://dl.app-host.example/version.json")
        .header("User-Agent", "P8Super-Android")
        .header("Cache-Control", "no-cache")
        .get()
        .build()
    return runCatching {
        updateClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status returns only the code; the body already read above is discarded.
            if (!resp.isSuccessful) return@use ApiResult.Err("HTTP ${resp.code}")
            // Decode failures become null here, so they report the fixed parse message instead of
            // reaching the outer handler.
            val parsed = runCatching {
                json.decodeFromString(UpdateManifestOut.serializer(), text)
            }.getOrNull()
            if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("版本信息解析失败")
        }
    }.getOrElse { ApiResult.Err(it.message ?: "检查更新失败") }
}
