package com.calvelia.p8super.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a manifest with missing keys still decodes, leaving empty strings
 * or zero; two keys arrive in snake_case.
 */
@Serializable
data class UpdateManifestOut(
    val app: String = "",
    val version: String = "",
    val versionCode: Int = 0,
    val file: String = "",
    @SerialName("versioned_file") val versionedFile: String = "",
    val sha256: String = "",
    val size: Long = 0,
    @SerialName("released_at") val releasedAt: String = "",
    val source: String = "",
    val notes: String = "",
) {
    /** Fully-qualified download URL; falls back to the latest APK when
     *  the manifest names no file. */
    val apkUrl: String
        get() = if (file.isBlank()) "${P8SuperApi.base}/p8-latest.apk"
                else "${P8SuperApi.base}/$file"
}
