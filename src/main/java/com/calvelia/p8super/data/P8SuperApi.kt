package com.calvelia.p8super.data

/**
 * No trailing slash; paths like "/api/v1/media" supply it.
 */
const val P8SUPER_BASE = "https://www.site.example/p8super2"
const val UPDATE_APK_FALLBACK_URL = "https://dl.site.example/p8-latest.apk"
const val UPDATE_MANIFEST_URL = "https://dl.site.example/version.json"
