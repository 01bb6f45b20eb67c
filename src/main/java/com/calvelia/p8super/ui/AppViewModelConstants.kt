/*
 * Shared view-model constants: a voice tag string, the polling and auto-refresh gaps, and the byte
 * cap for pending uploads.
 */
package com.calvelia.p8super.ui

internal const val VOICE_TAG = "P8Voice"

/** 未读轮询间隔（15s）。 */
private const val POLL_MS = 15_000L

/** 自动刷新的最小间隔：避免短时间反复触发网络。 */
private const val AUTO_REFRESH_MIN_GAP_MS = 5_000L

/** 待发送图片与文件合计字节上限（10MB）。 */
internal const val MAX_PENDING_TOTAL_BYTES = 10L * 1024 * 1024
