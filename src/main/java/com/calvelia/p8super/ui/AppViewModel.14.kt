package com.calvelia.p8super.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.MessageOut
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.PendingAttachment
import com.calvelia.p8super.data.RoomOut
import com.calvelia.p8super.util.AppState
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 聊天/媒体/转发/撤回：共享 [chatRoom] 会话状态。
 */
class AppViewModel : ViewModel() {

  private val _chatRoom = MutableStateFlow<RoomOut?>(null)

  private val _messages = MutableStateFlow<List<MessageOut>>(emptyList())

  private val _chatSending = MutableStateFlow(false)

  private val _chatError = MutableStateFlow<String?>(null)

  private val _replyTarget = MutableStateFlow<MessageOut?>(null)

  private val _mediaUploading = MutableStateFlow(false)

  // 单个待发送附件。
  private val _pendingAttachment = MutableStateFlow<PendingAttachment?>(null)

  // 多文件/多媒体待发送列表（独立于 _pendingAttachment）；每项可删、合计≤10MB、最多9个。
  private val _pendingFiles = MutableStateFlow<List<PendingAttachment>>(emptyList())

  /** 多文件/多媒体加入待发送列表（≤9个且合计文件+图片≤10MB，超限提示）。 */

  fun attachFiles(uris: List<Uri>) {

    if (uris.isEmpty()) return

    val app = AppState.appContext

    val resolver = app.contentResolver

    val existing = _pendingFiles.value.toMutableList()

    // The running total starts with the single pending attachment, so the 10 MB cap covers both
    // lists together.
    var total = existing.sumOf { it.size } + (_pendingAttachment.value?.size ?: 0L)

    var skippedCount = 0

    var skippedSize = 0

    for (uri in uris) {

      // The 9-item cap counts only _pendingFiles. Once it is reached, every remaining uri is
      // counted as skipped.
      if (existing.size >= 9) { skippedCount++; continue }

      // Duplicate uris are dropped silently and do not trigger a notice.
      if (existing.any { it.uri == uri.toString() }) continue

      // 取文件名 / mime / 大小（内容URI 查询；失败用兜底，不因单个文件取不到元信息而中断整批）

      var name = "file"

      var mime = "application/octet-stream"

      // If the query finds no size column, size stays 0 and the file adds nothing to the total.
      var size = 0L

      try {

        resolver.query(uri, null, null, null, null)?.use { c ->

          if (c.moveToFirst()) {

            val iName = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)

            val iSize = c.getColumnIndex(android.provider.OpenableColumns.SIZE)

            if (iName >= 0) name = c.getString(iName) ?: name

            if (iSize >= 0) size = c.getLong(iSize)

          }

        }

        resolver.getType(uri)?.takeIf { it.isNotBlank() }?.let { mime = it }

      } catch (_: Throwable) {}

      // 10485760 is 10 × 1024 × 1024 bytes. An oversized file is skipped but the loop goes on, so
      // with 8 MB already queued, a 3 MB file is skipped and a later 1 MB file is still added.
      if (total + size > 10485760L) { skippedSize++; continue }

      total += size

      existing.add(PendingAttachment(uri = uri.toString(), name = name, mime = mime, size = size, image = mime.startsWith("image/")))

    }

    // The list is published once, after the whole batch has been checked.
    _pendingFiles.value = existing.toList()

    // 单次附件限 9 个 + 合计≤10MB（文件与图片合计）。超限跳过并提示。

    when {

      // When both limits were hit, one combined notice is shown instead of two.
      skippedCount > 0 && skippedSize > 0 -> postNotice("最多 9 个文件，且图片+文件合计不能超过 10MB，部分文件未添加")

      skippedCount > 0 -> postNotice("最多只能添加 9 个文件，部分文件未添加")

      skippedSize > 0 -> postNotice("图片+文件合计不能超过 10MB，部分文件未添加")

    }

  }

  fun removePendingFile(uri: String) {

    _pendingFiles.update { list -> list.filterNot { it.uri == uri } }

  }

  /** 兼容旧名 sendMediaFromUri，转给 [attachMedia]。 */

  @Deprecated("m56: 附件改为待发送，请用 attachMedia")

  fun sendMediaFromUri(uri: Uri, image: Boolean) = attachMedia(uri, image)

  /**
   * 待发送附件的真正发送：单个 _pendingAttachment 与多文件 _pendingFiles 一并在 IO 线程处理。
   */
  fun sendPendingAttachment(caption: String) {

    val token = token() ?: return

    val roomSnap = _chatRoom.value ?: return

    val single = _pendingAttachment.value

    val multiList: List<PendingAttachment> = _pendingFiles.value

    if (single == null && multiList.isEmpty()) return

    // 发送或上传未完成时不重复发送。

    if (_chatSending.value || _mediaUploading.value) return

    // Both flags are set on the calling thread before launch, so a second tap fails the guard
    // above before the IO work starts.
    _mediaUploading.value = true

    _chatSending.value = true

    _chatError.value = null

    val cap = caption.trim()

    viewModelScope.launch(Dispatchers.IO) {

      sendPendingAttachmentWork(single, cap, this@AppViewModel, multiList, roomSnap, token)

    }

  }

  // ===== 语音消息 =====

  /**
   * 发送一段已录好的语音文件为 voice 消息：先上传音频，再发消息；结束后删除该文件。
   * @param file 录音临时文件。
   * @param durationSec 录音时长（秒），写入消息的 media。
   */
  fun sendVoiceMessage(file: java.io.File, durationSec: Int) {

    val token = token() ?: return

    // Each early exit deletes the recording so the temporary file is not left behind.
    val roomSnap = _chatRoom.value ?: run { runCatching { file.delete() }; return }

    // 已有媒体在上传时拒绝，避免并发占住 _mediaUploading。

    if (_mediaUploading.value) {

      runCatching { file.delete() }

      postNotice("正在上传其他附件，请稍后再发语音")

      return

    }

    _mediaUploading.value = true

    viewModelScope.launch(Dispatchers.IO) {

      val bytes = runCatching { file.readBytes() }.getOrNull()

      if (bytes == null || bytes.isEmpty()) {

        runCatching { file.delete() }

        _mediaUploading.value = false

        postNotice("录音文件读取失败，请重新录制")

        return@launch

      }

      // 上传音频，mime 为 audio/mp4，文件名用实际录音文件名。
      when (val up = P8SuperApi.uploadMedia(token, bytes, fileName = file.name, mime = "audio/mp4")) {

        is ApiResult.Ok -> {

          // size falls back to bytes.size; mime falls back to audio/mp4
          val mediaOut = up.value.copy(
            size = if (up.value.size > 0) up.value.size else bytes.size.toLong(),
            mime = up.value.mime.ifBlank { "audio/mp4" },
          )

          // 把 kind=voice 与录音时长写进 media，再作为 voice 消息的 media 一并发出

          val voiceMedia = mediaOut.copy(kind = "voice", durationSec = durationSec)

          val bodies = emptyList<String>()

          val cap = ""

          val liveRoom = _chatRoom.value

          // The check compares by id against the room captured at entry. If the user has switched
          // rooms, the voice message is not sent.
          if (liveRoom == null || liveRoom.id != roomSnap.id) {

            // 会话已切走：不发送，解除上传标记并删除临时文件

            _mediaUploading.value = false

            runCatching { file.delete() }

            postNotice("上传完成，但会话已关闭")

            return@launch

          }

          // The reply target is read when sending, not when recording, and is cleared only after a
          // successful send.
          val replyId = _replyTarget.value?.id

          when (val sr = P8SuperApi.sendMessage(token, roomSnap.id, cap, bodies, replyToId = replyId,

            mediaId = voiceMedia, mediaType = "voice")) {

            is ApiResult.Ok -> {

              // 按 id 幂等去重

              val newMsg = sr.value

              // If a message with the same id is already in the list, the list is left unchanged.
              _messages.update { cur -> if (cur.any { it.id == newMsg.id }) cur else cur + newMsg }

              _replyTarget.value = null

              postToast("语音已发送")

            }

            is ApiResult.Err -> postNotice("语音发送失败：${sr.message}")

            is ApiResult.Unauthorized -> handleAuthLost(sr.message)

          }

        }

        is ApiResult.Err -> postNotice("语音上传失败：${up.message}")

        is ApiResult.Unauthorized -> handleAuthLost(up.message)

      }

      // 上传/发送结束后删除临时音频文件，且释放上传占位（无论成功/失败都需恢复可发送态）
      runCatching { file.delete() }

      // This runs after every branch of the upload result. The earlier returns reset the flag
      // themselves.
      _mediaUploading.value = false

    }

  }

  // ===== 转发 / 撤回 =====

  /** [targetIsChannel]：目标是否为频道；图片/文件不能转发到频道。 */
  fun forwardMessageById(message: MessageOut, targetSpaceId: Int, targetIsChannel: Boolean = false) {

    val token = token() ?: return

    // 仅挡媒体（media 非空）

    if (message.media != null && targetIsChannel) { postNotice("图片/文件暂不能转发到频道，请选择好友或群"); return }

    viewModelScope.launch { forwardMessageByIdWork(token, message, targetSpaceId, this@AppViewModel, targetIsChannel) }

  }

  /** 撤回自己发出且未撤回的消息。 */

  fun revokeMessage(message: MessageOut) {

    val token = token() ?: return

    if (!message.mine || message.revoked) return

    // 发送时间超 2 分钟直接拦截；时间解析失败时不拦。
    val sentMs = runCatching { Instant.parse(message.createdAt).toEpochMilli() }.getOrNull()
    // A createdAt in the future gives a negative elapsed time and is not blocked. 120000 ms is 2
    // minutes.
    val elapsed = sentMs?.let { System.currentTimeMillis() - it }
    if (elapsed != null && elapsed > 120000L) { postNotice("超过 2 分钟不能撤回"); return }

    viewModelScope.launch { revokeMessageWork(token, message, this@AppViewModel) }

  }

}
