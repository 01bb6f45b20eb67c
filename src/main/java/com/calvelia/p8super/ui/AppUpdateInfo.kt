package com.calvelia.p8super.ui

/**
 * Information describing a downloadable app update.
 *
 * Holds a human readable version string, an integer [versionCode], a download
 * URL, and optional release notes, SHA-256 checksum and release timestamp.
 * [notes], [sha256], and [releasedAt] default to empty when not given.
 */
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val notes: String = "",
    val sha256: String = "",
    val releasedAt: String = "",
)
