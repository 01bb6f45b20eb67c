package com.calvelia.p8super.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * 语音消息录音：AAC 编码写进 cacheDir/voice 下的 .m4a（MPEG-4 容器），最长 60 秒。
 * start() 失败返回 false；stop() 返回录好的文件，没在录或录音失败时返回 null；cancel() 丢弃录音。
 */
class VoiceMessageRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    fun start(): Boolean {
        if (recorder != null) return true
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs() }
        val f = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setMaxDuration(MAX_DURATION_MS)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = f
            true
        } catch (e: Throwable) {
            runCatching { r.release() }
            f.delete()
            false
        }
    }

    fun stop(): File? {
        val r = recorder ?: return null
        val f = file
        recorder = null
        file = null
        // stop() throws when nothing usable was recorded (e.g. stopped right after start).
        val ok = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        if (!ok || f == null || !f.exists() || f.length() == 0L) {
            f?.delete()
            return null
        }
        return f
    }

    fun cancel() {
        val r = recorder
        recorder = null
        if (r != null) {
            runCatching { r.stop() }
            runCatching { r.release() }
        }
        file?.delete()
        file = null
    }

    companion object {
        const val MAX_DURATION_MS = 60_000
    }
}
