/*
 * Sends an optional image and then a list of file attachments to a chat room, one at a time. Each
 * item goes through the same steps: read, size check, optional compression, upload, then message
 * send. The caption text travels with the first successful send and is blanked afterwards, and
 * each success removes that item from its pending queue. The first failure stops any further sends
 * and is written to the chat error state. Otherwise a toast reports how many were sent, and both
 * the uploading and sending flags are cleared on normal completion.
 */
package com.calvelia.p8super.ui

import android.net.Uri

import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.ImageCompressor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * 逐个发送队列中的附件（图片同时存在时先发图片），成功后从队列移除。
 * 图片会压缩，成功发出后清理发送用的临时文件。
 * 最后 `_chatSending.value = false`；任一失败写 `_chatError`（已发的算成功）。
 */
internal suspend fun AppViewModel.sendPendingAttachment(
    image: PendingAttachment?,
    text: String,
    files: List<PendingAttachment>,
    room: RoomOut,
    t: String,
) {
    val ctx = AppState.appContext
    val resolver = ctx.contentResolver
    // Purge old camera temp files before sending.
    ImageCompressor.cleanupOldCameraFiles(ctx)

    var sentCount = 0
    var firstError: String? = null
    var remainingText = text

    /** Upload + send one attachment; returns null on success, an error message otherwise. */
    suspend fun sendOne(att: PendingAttachment, captionText: String): String? {
        val uri = Uri.parse(att.uri)
        // A null stream and a thrown exception both end up as null here, so they get the same
        // read-failure message as an empty file.
        val rawBytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (rawBytes == null || rawBytes.isEmpty()) return "读取附件失败：${att.name}"
        // The limit applies to the raw bytes before compression, so an 11 MB photo is rejected
        // even if it would compress below 10 MB.
        if (rawBytes.size.toLong() > 10L * 1024 * 1024) return "文件超过 10MB：${att.name}"
        // Compress only images; files go raw.
        val compressed = if (att.isImage) {
            // If compression fails, the original bytes, name and mime chosen below are used
            // instead.
            runCatching { ImageCompressor.compress(ctx, uri, rawBytes) }.getOrNull()
        } else {
            null
        }
        val bytes = compressed?.bytes ?: rawBytes
        val name = compressed?.name ?: att.name
        val mime = compressed?.mime ?: att.mime.ifBlank { "application/octet-stream" }
        val upRes = P8SuperApi.uploadMedia(token = t, bytes = bytes, filename = name, mimeType = mime)
        // On an Unauthorized result, auth-lost handling runs and the function returns early, so no
        // message is sent for this attachment.
        val media = when (upRes) {
            is ApiResult.Ok -> upRes.value
            is ApiResult.Unauthorized -> { handleAuthLost(upRes.message); return "登录已失效" }
            is ApiResult.Err -> return upRes.message
        }
        // If the server reports no size, use the uploaded byte count; a blank mime falls back to the local one.
        val mediaOut = media.copy(
            size = if (media.size > 0L) media.size else bytes.size.toLong(),
            mime = media.mime.ifBlank { mime },
        )
        val sendRes = P8SuperApi.sendMessage(
            token = t,
            roomId = room.id,
            body = captionText,
            emptyList(),
            media = mediaOut,
            replyToId = _replyTarget.value?.id,
        )
        return when (sendRes) {
            is ApiResult.Ok -> {
                val m = sendRes.value
                // The message is appended only if its id is not already in the list, which keeps
                // the list free of duplicates.
                _messages.update { list ->
                    if (list.any { it.id == m.id }) list else list + m
                }
                _replyTarget.value = null // reply context consumed by this send
                if (att.isImage) ImageCompressor.cleanupSentTemp(ctx, uri)
                null
            }
            is ApiResult.Unauthorized -> { handleAuthLost(sendRes.message); "登录已失效" }
            is ApiResult.Err -> sendRes.message
        }
    }

    if (image != null) {
        val err = sendOne(image, remainingText)
        // If the image fails, _pendingAttachment stays queued, and the check below skips every
        // file.
        if (err != null) firstError = err else {
            sentCount++
            // The text goes with the first attachment only.
            _pendingAttachment.value = null
            remainingText = ""
        }
    }

    if (firstError == null) {
        for (fa in files) {
            // Re-validate room after potential suspension
            val cur = _chatRoom.value
            // A null or different current room ends the loop, and the files not yet sent stay in
            // _pendingFiles.
            if (cur == null || cur.id != room.id) {
                firstError = "会话已关闭，附件未发送"
                break
            }
            val err = sendOne(fa, remainingText)
            if (err != null) {
                firstError = err
                break
            }
            sentCount++
            _pendingFiles.update { list -> list.filter { it.uri != fa.uri } }
            remainingText = ""
        }
    }

    // An error wins over the count: if two files are sent and the third fails, only the error is
    // shown.
    if (firstError != null) {
        _chatError.value = firstError
    } else if (sentCount > 0) {
        postToast(if (sentCount == 1) "附件已发送" else "已发送 $sentCount 个附件")
    }
    _mediaUploading.value = false
    _chatSending.value = false
}
