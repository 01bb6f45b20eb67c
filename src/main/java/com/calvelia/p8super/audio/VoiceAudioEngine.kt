package com.calvelia.p8super.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.calvelia.p8super.data.VoiceCipher
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 实时语音通话音频引擎 —— 三条工作线程。
 *
 * 上行（up）：AudioRecord(48kHz/VOICE_COMMUNICATION) → 高通 + 噪声门 → MediaCodec Opus 编码 → [VoiceCipher.encrypt] → onFrame(密文)
 * 下行（down）：[onRemoteBinary] 入队 → [VoiceCipher.decrypt] → MediaCodec Opus 解码 → PCM 缓冲
 * 播放（play）：PCM 缓冲（自适应 jitter buffer）→ AudioTrack.write
 * 线程之间通过有界队列解耦，下行解码阻塞不影响上行采集。
 *
 * 容错：下行异常时尝试重建 decoder（最多 MAX_DECODER_REBUILDS 次），重建失败才 fail 整个通话给 UI 一个明确错误。
 *
 * 音频预处理：显式挂 AcousticEchoCanceler + NoiseSuppressor。**不挂 AutomaticGainControl**
 * —— 自适应增益会在底噪下放大，与噪声门相悖。
 */
class VoiceAudioEngine(
  private val context: Context,
  private val cipher: VoiceCipher,
  /** 上行：吐出一帧已加密的字节流，外部负责封帧发送 */
  private val onFrame: (ByteArray) -> Unit,
  /** 任一致命故障时回调一条面向用户的错误文案 */
  private val onError: (String) -> Unit,
  /** 启动时扬声器初始状态 */
  initialSpeaker: Boolean = false,
) {

  companion object {
    private const val TAG = "P8Voice"

    private const val SAMPLE_RATE = 48_000          // Opus 原生支持的采样率
    private const val FRAME_SAMPLES = 960          // 20ms @ 48kHz
    private const val FRAME_BYTES = FRAME_SAMPLES * 2
    /** AudioTrack 初始采样率；decoder 实际输出不同时重建 Track */
    private const val TRACK_RATE = 48_000
    /** 下行每轮最多向 decoder 喂入的包数 */
    private const val MAX_FEED_PER_LOOP = 4
    private const val MAX_DECODER_REBUILDS = 3
    /** 噪声门开门后维持的帧数（10 × 20ms） */
    private const val GATE_HANGOVER_FRAMES = 10

    // ── 接收抖动缓冲区（jitter buffer）──
    // decoder 解出的 PCM 先进有界缓冲；播放线程每 20ms 取一块写 AudioTrack，不足补零样本。
    // 把"对端 50fps 但抖动/burst"平滑成本地平稳 50fps。
    private const val JITTER_PREFILL = 6
    private const val JITTER_MIN = 4
    private const val JITTER_MAX = 10

    /** 连续空块达到此数即进入极端 rebuffer（暂停取缓冲直到回到目标深度）。*/
    private const val REBUFFER_DEEP_BLOCKS = 10

    /** 解密后短于此长度的包视为 DTX，补一块静音。*/
    private const val MIN_OPUS_PACKET = 4
  }

  /** start()/stop() 串行化：两者都在此锁内完成整段流程。*/
  private val lifecycleLock = Any()
  @Volatile private var stopping = false

  /** releaseAll 防重入：保证所有资源只释放一次（第二次及以后直接 return）。*/
  private val releaseLock = Any()
  @Volatile private var released = false
  private val running = AtomicBoolean(false)

  /** AudioTrack 替换/释放互斥：[recreateAudioTrack] 与 [releaseAll] 都在此锁下改写 [track]。*/
  private val trackLock = Any()
  /** decoder 实际输出 rate（FORMAT_CHANGED 检到 ≠ trackRate 时重建 track）。*/
  private var trackRate = TRACK_RATE

  /** Opus 解码器替换互斥：[rebuildDecoder] / [releaseAll] 在此锁下改写 [decoder]。*/
  private val decoderLock = Any()

  // 音频设备 / 编解码 / 特效 —— 引擎自己 setup，releaseAll 统一销毁
  private var audioManager: AudioManager? = null
  @Volatile private var track: AudioTrack? = null
  private var recorder: AudioRecord? = null
  private var encoder: MediaCodec? = null
  @Volatile private var decoder: MediaCodec? = null
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null

  /** encoder 预热时捕获的 csd-0（OpusHead），用于配置 decoder；null 表示无 CSD。*/
  private var decoderCfgCsd: ByteArray? = null
  private var decoderRebuilds = 0

  /** 上行噪声门跟踪的底噪 RMS。*/
  private var noiseFloor = 200f
  /** 开门后剩余维持帧数 */
  private var gateHangover = 0
  private var gatedFrames = 0               // 已门过的帧数
  private var comfortFrames = 0             // 门限/静音帧计数（仅首帧打日志）
  /** 下行 DTX 补静音块累计数 */
  private var dtxSilence = 0
  /** 二阶 Butterworth 高通（fc=180Hz）系数与状态，剔除低频电流声/机内嗡声，只留人声频段。*/
  private var hpB0 = 0f; private var hpB1 = 0f; private var hpB2 = 0f
  private var hpA1 = 0f; private var hpA2 = 0f
  private var hpX1 = 0f; private var hpX2 = 0f; private var hpY1 = 0f; private var hpY2 = 0f

  private var focusRequest: AudioFocusRequest? = null

  @Volatile private var speaker: Boolean = initialSpeaker
  @Volatile private var muted: Boolean = false

  /** 下行密文队列（有界，满时丢弃新包）。*/
  private val downQueue = ArrayBlockingQueue<ByteArray>(60)
  /** decoder 解出的 PCM 块队列（有界：丢最旧保实时）。*/
  private val pcmChunks = ArrayDeque<ByteArray>()
  private var pcmBytes = 0
  /** "播放"开关：预缓冲未够时 off（先写零样本），够了 on（开始喂 PCM）。*/
  private var playing = false
  private var playedBlocks = 0
  private val pcmLock = Any()

  /** 当前 jitter 目标深度（块数）；按 underrun 自适应增减。*/
  private var jitterTarget = JITTER_PREFILL
  private var underruns = 0
  /** 极端 rebuffer：连续 REBUFFER_DEEP_BLOCKS 个空块 → 暂停取缓冲等待填充。*/
  @Volatile private var consecutiveEmptyBlocks = 0
  private var rebuffering = false

  private var upThread: Thread? = null
  private var downThread: Thread? = null
  private var playThread: Thread? = null

  // ── 对外控制 ────────────────────────────────────────────────────────────

  /** 启动整条音频链（申请焦点、打开采录/编解码，然后起三条线程）。失败时回调 onError。
   *  线程安全：lifecycleLock 内原子；已停止/已释放则拒绝。 */
  fun start(): Boolean {
    synchronized(lifecycleLock) {
      if (stopping || released) {
        Log.w(TAG, "start(): engine 已停止/释放，拒绝启动")
        return false
      }
      // A second start() while already running reports success without doing anything.
      if (!running.compareAndSet(false, true)) return true
      return runCatching {
        setupAudio()
        startCodecs()
        upThread = Thread({ uplinkLoop() }, "p8super-voice-up").apply { start() }
        downThread = Thread({ downlinkLoop() }, "p8super-voice-down").apply { start() }
        playThread = Thread({ playbackLoop() }, "p8super-voice-play").apply { start() }
        Log.i(TAG, "engine started; track.state=${track?.state}")
        true
      }.getOrElse { e ->
        Log.e(TAG, "engine start failed", e)
        running.set(false)
        // After a failed start, releaseAll sets released, so later start() calls on this instance
        // return false.
        releaseAll("start-failure")
        onError("无法开始语音通话：${e.message ?: e.javaClass.simpleName}")
        false
      }
    }
  }

  /** 通知三条线程退出并释放所有音频资源。
   *
   * 在 lifecycleLock 内执行；每一步都各自 runCatching 兜底，避免一条 throw 打断整个 stop。
   */
  fun stop() {
    Log.i(TAG, "stop() called from:\n\t" + Thread.currentThread().stackTrace.take(14).joinToString("\n\t") { "$it" })
    synchronized(lifecycleLock) {
      if (stopping) { Log.i(TAG, "stop(): 已在停止流程中，忽略重复调用"); return }
      // stopping is never cleared, so a stopped engine cannot be started again. A new instance is
      // needed.
      stopping = true
      running.set(false)
      // 先 pause+flush AudioTrack，让可能阻塞在 write 里的线程尽快返回
      val t = track
      if (t != null) {
        Log.i(TAG, "stop(): track.state=${t.state}，pause+flush 解锁下行")
        runCatching { if (t.state == AudioTrack.STATE_INITIALIZED) t.pause() }
        runCatching { if (t.state == AudioTrack.STATE_INITIALIZED) t.flush() }
      }
      runCatching { upThread?.interrupt() }
      runCatching { downThread?.interrupt() }
      runCatching { playThread?.interrupt() }
      // Each join waits at most 1.2 s, so stop() can block for about 3.6 s in total. Threads still
      // alive after that are abandoned, and resources are released anyway.
      runCatching { upThread?.join(1_200) }
      runCatching { downThread?.join(1_200) }
      runCatching { playThread?.join(1_200) }
      Log.i(TAG, "stop(): joined upAlive=${upThread?.isAlive} downAlive=${downThread?.isAlive} playAlive=${playThread?.isAlive}")
      upThread = null; downThread = null; playThread = null
      releaseAll(callerTag = "stop")
      Log.i(TAG, "stop(): done")
    }
  }

  /** 静音切换：为 true 时上行发送全 0 PCM */
  fun setMuted(value: Boolean) { muted = value }

  /** 外放 / 听筒切换，运行中即时生效 */
  fun setSpeaker(on: Boolean) {
    speaker = on
    runCatching { audioManager?.isSpeakerphoneOn = on }
  }

  /**
   * 远端二进制帧入下行队列。短于 56 字节直接丢弃，队列满时丢弃新包。
   */
  fun onRemoteBinary(data: ByteArray) {
    if (stopping || !running.get() || released) return
    // Binary frames shorter than 56 bytes are dropped before they reach the queue.
    if (data.size < 56) { return }
    // rxPackets counts every frame that passes the size check, including frames dropped below
    // because the queue is full.
    rxPackets++
    if (downQueue.remainingCapacity() > 0) downQueue.offer(data)
  }

  // ── 音频链搭建 ──────────────────────────────────────────────────────────

  /** 打开麦克风 + 扬声器 Track，绑 AEC/NS，应用音频模式 */
  private fun setupAudio() {
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager = am
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    am.isSpeakerphoneOn = speaker

    // 申请短期独占焦点，结束后在 releaseAll 归还
    val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAcceptsDelayedFocusGain(false)
      .setOnAudioFocusChangeListener { /* 失焦不处理 */ }
      .build()
    focusRequest = req
    am.requestAudioFocus(req)

    // AudioRecord：48kHz 单声道 16-bit，源为 VOICE_COMMUNICATION
    val minBuf = AudioRecord.getMinBufferSize(
      SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
    )
    val rec = AudioRecord(
      MediaRecorder.AudioSource.VOICE_COMMUNICATION,
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      maxOf(minBuf, FRAME_BYTES * 8),  // 至少 8 帧 buffer，给采集线程喘息余量
    )
    if (rec.state != AudioRecord.STATE_INITIALIZED) {
      rec.release()
      throw IllegalStateException("麦克风不可用（权限或设备被占用）")
    }
    rec.startRecording()
    recorder = rec

    // 系统级回声消除 / 降噪：部分设备默认关闭，显式接上。AGC 不挂（会在底噪下放大背景）。
    val sessionId = rec.audioSessionId
    // create may return null even when the effect is reported available. In that case the field
    // stays null and capture runs without that effect.
    if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(sessionId)?.apply { enabled = true }
    if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(sessionId)?.apply { enabled = true }
    initHighPass()    // 高通滤波（剔除 <180Hz 低频电流声/机内嗡声）
    Log.i(TAG, "音频预处理：AEC available=${AcousticEchoCanceler.isAvailable()} enabled=${aec?.enabled}；NS available=${NoiseSuppressor.isAvailable()} enabled=${ns?.enabled}；AGC 已禁用（避免放大底噪）")

    // 输出：走 VOICE_COMMUNICATION 用途，单声道 PCM；若 decoder 实际 rate 不同，
    // 下行在 FORMAT_CHANGED 时重建 Track。
    val trackMinBuf = AudioTrack.getMinBufferSize(TRACK_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val t = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(TRACK_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setBufferSizeInBytes(maxOf(trackMinBuf, FRAME_BYTES * 10))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    t.play()
    track = t
    trackRate = TRACK_RATE
    Log.i(TAG, "AudioRecord 实际 sampleRate=${rec.sampleRate} / AudioTrack ready state=${t.state} 配置rate=${TRACK_RATE} 实际rate=${t.sampleRate}")
  }

  /** 按指定采样率创建并启动单声道 16-bit AudioTrack（供 [recreateAudioTrack] 使用）。*/
  private fun buildAudioTrack(sampleRate: Int): AudioTrack {
    val minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val t = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setBufferSizeInBytes(maxOf(minBuf, FRAME_BYTES * 10))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    t.play()
    Log.i(TAG, "AudioTrack 创建：请求rate=$sampleRate 实际rate=${t.sampleRate} state=${t.state}")
    return t
  }

  /** decoder 输出 sampleRate ≠ 当前 trackRate 时重建 Track。替换在 [trackLock] 下进行。 */
  private fun recreateAudioTrack(sampleRate: Int) {
    synchronized(trackLock) {
      if (stopping || !running.get()) return
      if (sampleRate == trackRate) return
      Log.i(TAG, "decoder 输出 sampleRate=$sampleRate ≠ trackRate=$trackRate，重建 AudioTrack")
      val old = track
      // track is nulled before the old one is released. While it is null, playbackLoop sleeps 20
      // ms per pass instead of writing to a released track.
      track = null   // 先置 null 防其他线程拿到快被释放的引用
      old?.runCatching { pause() }
      old?.runCatching { flush() }
      old?.runCatching { release() }
      try {
        val newTrack = buildAudioTrack(sampleRate)
        track = newTrack
        // trackRate takes the rate the new track actually reports, which may differ from the rate
        // requested.
        trackRate = newTrack.sampleRate
        clearPcm()     // 新 rate 的 PCM 块长不同，旧块作废
      } catch (e: Throwable) {
        Log.e(TAG, "重建 AudioTrack 失败", e)
        fail("下行音频异常：${e.message ?: e.javaClass.simpleName}")
      }
    }
  }

  /** Opus 编/解码器：48kHz 单声道。*/
  private fun startCodecs() {
    val opusFormat = MediaFormat.createAudioFormat(
      MediaFormat.MIMETYPE_AUDIO_OPUS,
      SAMPLE_RATE,
      1,
    ).apply {
      setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES * 4)
    }
    val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    enc.configure(opusFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    enc.start()
    encoder = enc

    // 预热 encoder：送一帧静音触发 OUTPUT_FORMAT_CHANGED，捕获 csd-0 供 decoder 配置
    warmUpEncoder(enc)

    decoder = createDecoder()
  }

  /** 把解出的 PCM 字节收进播放缓冲（有界：丢最旧保实时）。供 downlinkLoop 调用。*/
  private fun appendPcm(bytes: ByteArray) {
    synchronized(pcmLock) {
      pcmChunks.addLast(bytes); pcmBytes += bytes.size
      // 缓冲上限：目标深度 + 6 块，超出丢最旧
      val maxBlock = (trackRate / 50) * 2
      val cap = (jitterTarget + 6) * maxBlock
      // The oldest chunks are dropped first to keep latency bounded, but the newest chunk is
      // always kept even if it alone exceeds the cap.
      while (pcmBytes > cap && pcmChunks.size > 1) {
        val removed = pcmChunks.removeFirst(); pcmBytes -= removed.size
      }
    }
  }

  /** 从 PCM 缓冲填一个播放块，返回实际填入字节数。供 playbackLoop 调用。*/
  private fun fillPcmBlock(block: ByteArray): Int {
    var filled = 0
    synchronized(pcmLock) {
      while (filled < block.size && pcmChunks.isNotEmpty()) {
        val chunk = pcmChunks.first()
        val n = minOf(chunk.size, block.size - filled)
        System.arraycopy(chunk, 0, block, filled, n); filled += n
        // A partly used chunk is replaced by a copy of its unread tail, so the head of the deque
        // always starts at unread data.
        if (n == chunk.size) pcmChunks.removeFirst() else pcmChunks[0] = chunk.copyOfRange(n, chunk.size)
      }
      // pcmBytes drops by exactly the bytes copied out, which keeps it equal to the sum of the
      // remaining chunk sizes.
      pcmBytes -= filled
    }
    return filled   // <block.size → 块内剩余为零样本
  }

  /** 清空播放缓冲 + 重置播放状态。*/
  private fun clearPcm() {
    synchronized(pcmLock) { pcmChunks.clear(); pcmBytes = 0; playing = false; rebuffering = false; consecutiveEmptyBlocks = 0 }
  }

  private fun createDecoder(): MediaCodec {
    // 带 CSD-0（来自 encoder warmup）创建 decoder；失败则回退无 CSD 版本。
    return runCatching { buildDecoder(decoderCfgCsd) }
      .getOrElse { e ->
        Log.w(TAG, "带 csd 创建 decoder 失败，回退无 csd：${e.message}", e)
        runCatching { buildDecoder(null) }.getOrElse { e2 ->
          Log.e(TAG, "createDecoder 失败（完整栈）", e2)
          throw e2
        }
      }
  }

  private fun buildDecoder(csd: ByteArray?): MediaCodec {
    val fmt = MediaFormat.createAudioFormat(
      MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1,
    ).apply {
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES * 4)
      runCatching { setInteger(MediaFormat.KEY_PRIORITY, 0) }  // 0=实时优先级
      csd?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
    }
    Log.i(TAG, "decoder 配置 sampleRate=$SAMPLE_RATE ch=1 csd-0=${csd?.size ?: "无"} 重建次数=$decoderRebuilds")
    val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    dec.configure(fmt, null, null, 0)
    dec.start()
    return dec
  }

  /**
   * 在 [decoderLock] 下释放旧 decoder 并重建，返回新 decoder（失败或超过
   * [MAX_DECODER_REBUILDS] 次时返回 null）。下行线程应改用返回值。
   */
  private fun rebuildDecoder(old: MediaCodec?): MediaCodec? {
    synchronized(decoderLock) {
      if (stopping || !running.get()) return null
      // The limit is checked before incrementing, so exactly MAX_DECODER_REBUILDS rebuilds are
      // allowed.
      if (decoderRebuilds >= MAX_DECODER_REBUILDS) {
        Log.e(TAG, "decoder 重建次数超限（$decoderRebuilds），放弃")
        return null
      }
      decoderRebuilds++
      Log.w(TAG, "重建 Opus decoder 第 $decoderRebuilds 次（释放旧 decoder）")
      try { old?.stop() } catch (e: Throwable) { Log.w(TAG, "旧 decoder stop 失败", e) }
      try { old?.release() } catch (e: Throwable) { Log.w(TAG, "旧 decoder release 失败", e) }
      val fresh = runCatching { createDecoder() }
        .getOrElse { e -> Log.e(TAG, "重建 decoder 失败（完整栈）", e); null }
      // Even a null result is stored in decoder, so releaseAll never frees the already released
      // old instance.
      decoder = fresh
      Log.i(TAG, "decoder 重建${if (fresh != null) "成功" else "失败"}")
      return fresh
    }
  }

  /**
   * 送一帧静音预热 encoder，并在 OUTPUT_FORMAT_CHANGED 时把 csd-0 存到 [decoderCfgCsd]。
   * 失败只记录不中断（decoder 走无 CSD 配置）。
   */
  private fun warmUpEncoder(enc: MediaCodec) {
    val silence = ByteArray(FRAME_BYTES)  // 全零 PCM = 静音帧
    val infoW = MediaCodec.BufferInfo()
    runCatching {
      // Waits up to 200 ms for an input buffer. If none comes, no silence is queued and the loop
      // below may end with no CSD.
      val idx = enc.dequeueInputBuffer(200_000L)
      if (idx >= 0) {
        enc.getInputBuffer(idx)?.apply { clear(); put(silence) }
        enc.queueInputBuffer(idx, 0, FRAME_BYTES, System.nanoTime() / 1000, 0)
      }
      // 读输出直到拿到 CSD，或累计约 300ms 无输出
      var waitedMs = 0
      // Only empty polls add to waitedMs: about 30 polls of 10 ms each. Output buffers and format
      // changes do not count toward the 300 ms limit.
      while (waitedMs < 300 && decoderCfgCsd == null) {
        val out = enc.dequeueOutputBuffer(infoW, 10_000L)
        when {
          out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val csdBuf = runCatching { enc.outputFormat.getByteBuffer("csd-0") }.getOrNull()
            if (csdBuf != null) {
              val arr = ByteArray(csdBuf.remaining()).also { csdBuf.get(it) }
              decoderCfgCsd = arr
              Log.i(TAG, "encoder OUTPUT_FORMAT_CHANGED: csd-0=${arr.size}B hex=${hex(arr, 16)}")
            } else {
              Log.i(TAG, "encoder OUTPUT_FORMAT_CHANGED: 无 csd-0（decoder 用无 CSD 配置）")
            }
          }
          out == MediaCodec.INFO_TRY_AGAIN_LATER -> { waitedMs += 10 }
          // Warm-up output is encoded silence and is discarded, never sent.
          out >= 0 -> {
            Log.i(TAG, "encoder warmup 输出帧 size=${infoW.size}（丢弃）")
            enc.releaseOutputBuffer(out, false)
          }
        }
      }
      Log.i(TAG, "encoder warmup 结束 csd=${decoderCfgCsd?.size ?: "无"}")
    }.onFailure { e ->
      Log.w(TAG, "encoder warmup 异常（继续无 csd）", e)
    }
  }

  /** 前 N 字节 hex 打印，用于日志诊断 Opus 帧真实内容。*/
  private fun hex(bytes: ByteArray, n: Int): String {
    return bytes.take(n).joinToString("") { "%02x".format(it) } + if (bytes.size > n) "…(${bytes.size}B)" else ""
  }

  // ── 工作线程 ────────────────────────────────────────────────────────────

  /** 上行：麦克风 → 高通 + 噪声门 → Opus 编码 → 加密 → onFrame() */
  private fun uplinkLoop() {
    val rec = recorder ?: return
    val enc = encoder ?: return
    val pcm = ShortArray(FRAME_SAMPLES)
    // 读到的样本累积成整帧（960 样本）后再处理、编码
    val pcmOut = ShortArray(FRAME_SAMPLES)
    val silence = ByteArray(FRAME_BYTES)   // 门限/静音帧发送的全 0 PCM
    val outInfo = MediaCodec.BufferInfo()
    var pcmInFill = 0
    while (running.get() && !stopping) {
      try {
        val read = rec.read(pcm, 0, FRAME_SAMPLES)
        // A read with no data is retried after 5 ms; an error code ends the call through the
        // handler below.
        if (read < 0) throw IllegalStateException("AudioRecord.read=$read")
        if (read == 0) { Thread.sleep(5); continue }
        var cursor = 0
        while (cursor < read) {
          // Reads may return fewer samples than a frame. Samples accumulate in pcmOut until
          // exactly 960 are present, and the leftover of a read carries into the next frame.
          val n = minOf(FRAME_SAMPLES - pcmInFill, read - cursor)
          System.arraycopy(pcm, cursor, pcmOut, pcmInFill, n)
          pcmInFill += n; cursor += n
          if (pcmInFill == FRAME_SAMPLES) {
            // 处理链：高通滤波 → 噪声门
            applyHighPass(pcmOut)
            val rms = rms(pcmOut)
            val gated = applyNoiseGate(pcmOut, rms)
            if (!firstPcmLogged) {
              firstPcmLogged = true
              Log.i(TAG, "首帧 PCM RMS=$rms noiseFloor=${noiseFloor.toInt()} gated=$gated samples=$FRAME_SAMPLES rate=$SAMPLE_RATE")
            }
            uplinkFrames++
            if (uplinkFrames % 100 == 0) {
              Log.i(TAG, "上行噪声门：frames=$uplinkFrames RMS=$rms noiseFloor=${noiseFloor.toInt()} gated=${gatedFrames * 100 / uplinkFrames}%")
            }
            // 被门掉或静音时发全 0 PCM（Opus 产 DTX 包，接收端补静音块）
            val isGateSilence = muted || gated
            if (isGateSilence) comfortFrames++
            if (isGateSilence && comfortFrames == 1) Log.i(TAG, "门限/muted 帧恢复发送全 0 PCM（Opus 将产 DTX，接收端补静音块）")
            // The high-pass and gate state still advance on muted frames, so unmuting continues
            // with a current noise floor.
            encodeAndSend(enc, if (isGateSilence) silence else shortToBytes(pcmOut, FRAME_SAMPLES), outInfo)
            pcmInFill = 0
          }
        }
      } catch (e: Exception) {
        if (stopping || !running.get()) {
          Log.w(TAG, "uplink 退出（stop 中，忽略异常）", e)
        } else {
          Log.e(TAG, "uplink 异常（完整栈）", e)
          fail("上行音频异常：${e.message ?: e.javaClass.simpleName}")
        }
        return
      }
    }
    Log.i(TAG, "uplink loop 结束")
  }

  /** 二阶 Butterworth 高通（biquad，Q=0.707）系数计算并清零滤波状态。*/
  private fun initHighPass(cutoffHz: Float = 180f) {
    val TWO_PI_D = 2.0 * Math.PI
    val fs = SAMPLE_RATE.toDouble()
    // Worked value: 2π × 180 / 48000 ≈ 0.0236 rad per sample.
    val omega = TWO_PI_D * cutoffHz / fs
    val cosO = Math.cos(omega)
    val alpha = Math.sin(omega) / (2.0 * 0.707) // sin(omega)/(2Q), Q=0.707
    val a0n = 1.0 + alpha
    hpB0 = ((1.0 + cosO) / 2.0 / a0n).toFloat()
    hpB1 = (-(1.0 + cosO) / a0n).toFloat()
    hpB2 = hpB0
    hpA1 = ((-2.0 * cosO) / a0n).toFloat()
    hpA2 = ((1.0 - alpha) / a0n).toFloat()
    hpX1 = 0f; hpX2 = 0f; hpY1 = 0f; hpY2 = 0f
    Log.i(TAG, "高通滤波初始化 f0=${cutoffHz.toInt()}Hz Q=0.707（b0=$hpB0 b1=$hpB1 a1=$hpA1）")
  }

  /** Direct Form 1 IIR 高通处理 ShortArray (int16) PCM in-place。*/
  private fun applyHighPass(samples: ShortArray) {
    val n = samples.size
    var i = 0
    while (i < n) {
      val xn = samples[i].toFloat()
      // Direct Form 1 biquad. The x/y history lives in fields so the filter runs continuously
      // across frame boundaries. initHighPass resets that history.
      val yn = hpB0 * xn + hpB1 * hpX1 + hpB2 * hpX2 - hpA1 * hpY1 - hpA2 * hpY2
      hpX2 = hpX1; hpX1 = xn
      hpY2 = hpY1; hpY1 = yn
      // Float output is clamped to the int16 range before narrowing, so overshoot saturates
      // instead of wrapping.
      samples[i] = yn.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
      i++
    }
  }

  /**
   * 噪声门：RMS 低于 2×noiseFloor 时慢速更新底噪；能量达到门限即开门并维持
   * GATE_HANGOVER_FRAMES 帧。门关时返回 true（本帧被门掉）；门开时按能量分级衰减
   * （<0.7×门限 → ×0.2，<门限 → ×0.5，否则原样）并返回 false。
   */
  private fun applyNoiseGate(samples: ShortArray, frameRms: Int): Boolean {
    val rms = frameRms.toFloat()
    // The floor only adapts on frames below twice the current floor, so speech does not drag it
    // up. It moves 5% per frame and stays within 50–1200.
    if (rms < 2.0f * noiseFloor) {
      noiseFloor = (noiseFloor * 0.95f + rms * 0.05f).coerceIn(50f, 1200f)
    }
    // Worked example: with floor 200, the threshold is max(360, 600) = 600, and frames below 400
    // RMS update the floor.
    val openThres = maxOf(noiseFloor * 1.8f, 600f)
    // A frame at or above the threshold re-arms the hangover to 10 frames (200 ms), so quieter
    // frames after speech still pass for that long.
    if (rms >= openThres) gateHangover = GATE_HANGOVER_FRAMES
    val keepOpen = gateHangover > 0
    if (keepOpen) gateHangover--
    if (!keepOpen) { gatedFrames++; return true }
    // Only frames held open by the hangover can be below the threshold. With threshold 600, RMS
    // under 420 is scaled by 0.2 and RMS from 420 up to 600 is scaled by 0.5.
    val gain = when { rms < 0.7f * openThres -> 0.2f; rms < openThres -> 0.5f; else -> 1.0f }
    if (gain < 1f) { for (i in samples.indices) samples[i] = (samples[i] * gain).toInt().toShort() }
    return false
  }

  private var uplinkFrames = 0

  // 上/下行诊断计数
  private var txFrames = 0
  private var rxPackets = 0
  private var rxFrames = 0
  private var feedCount = 0
  private var rebufferCount = 0
  private var underSinceAdjust = 0
  private var rebufferSinceAdjust = 0

  /** 上行单帧：PCM 送 encoder → 取 Opus 包 → 加密 → onFrame。*/
  private fun encodeAndSend(enc: MediaCodec, pcm: ByteArray, outInfo: MediaCodec.BufferInfo) {
    // 1. 喂入 PCM
    val inIdx = enc.dequeueInputBuffer(10_000L)
    if (inIdx >= 0) {
      val buf = enc.getInputBuffer(inIdx) ?: return
      buf.clear(); buf.put(pcm)
      enc.queueInputBuffer(inIdx, 0, pcm.size, System.nanoTime() / 1000, 0)
    }
    // 2. 取出编码结果：最多等 3 次 INFO_TRY_AGAIN_LATER
    var waited = 0
    while (waited < 3) {
      val outIdx = enc.dequeueOutputBuffer(outInfo, 10_000L)
      when {
        outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> waited++
        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
        else -> {
          if (outIdx >= 0) {
            enc.getOutputBuffer(outIdx)?.let { buf ->
              if (outInfo.size > 0 && (outInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                buf.position(outInfo.offset); val opus = ByteArray(outInfo.size); buf.get(opus)
                if (!firstEncodedLogged) { firstEncodedLogged = true; Log.i(TAG, "首帧编码 opus len=${opus.size} hex=${hex(opus, 16)}") }
                txFrames++
                if (txFrames % 50 == 0) Log.i(TAG, "上行已发帧=$txFrames（约 ${txFrames / 50}s，50fps）")
                // If encrypt returns null, the packet is dropped and nothing is sent for this
                // frame.
                cipher.encrypt(opus)?.let { onFrame(it) }
              }
            }
            enc.releaseOutputBuffer(outIdx, false)
          }
          // At most one output buffer is taken per call, so each PCM frame sends at most one
          // packet.
          break
        }
      }
    }
  }

  /** 首帧 PCM / 首帧编码 / 首帧解密 各只打一次日志。*/
  private var firstEncodedLogged = false
  private var firstPcmLogged = false
  private var firstDecodedLogged = false

  /** PCM short → 小端字节（上行送 encoder 用）。*/
  private fun shortToBytes(pcm: ShortArray, samples: Int): ByteArray {
    val out = ByteArray(samples * 2)
    var i = 0
    while (i < samples) {
      val v = pcm[i].toInt()
      // Little-endian int16: low byte first. For example, -2 becomes 0xFE then 0xFF.
      out[i * 2] = (v and 0xFF).toByte()
      out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
      i++
    }
    return out
  }

  /** 返回 int16 样本的 RMS（上行噪声门用）。*/
  private fun rms(samples: ShortArray): Int {
    var sum = 0L
    // Each square is at most 32768² ≈ 1.07e9, so 960 of them (≈1.03e12) fit easily in a Long.
    for (s in samples) { sum += s.toLong() * s }
    // An empty array returns 0 here rather than dividing by zero.
    if (samples.isEmpty()) return 0
    return kotlin.math.sqrt(sum.toDouble() / samples.size).toInt()
  }

  /** 下行：远端密文 → 解密 → Opus 解码 → PCM 缓冲 */
  private fun downlinkLoop() {
    // decoder 引用局部持有；重建后换用 rebuildDecoder 返回的新引用
    var dec: MediaCodec = synchronized(decoderLock) { decoder } ?: return
    val outInfo = MediaCodec.BufferInfo()
    // 已解密但 decoder 暂无空闲输入缓冲的包，下一轮重试
    var pending: ByteArray? = null
    while (running.get() && !stopping) {
      try {
        // 先非阻塞取尽 decoder 已就绪的输出
        var produced = 0
        while (true) {
          // Output is drained without waiting, so a slow decoder cannot stall the feeding below.
          val outIdx = dec.dequeueOutputBuffer(outInfo, 0) // 0 = 不等，不阻塞
          if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) break
          if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // decoder 实际输出 rate ≠ 当前 Track rate 时重建 Track
            val fmt = runCatching { dec.outputFormat }.getOrNull()
            val outRate = fmt?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: TRACK_RATE
            val outCh = fmt?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
            Log.i(TAG, "decoder 实际输出 sampleRate=$outRate channels=$outCh（trackRate=$trackRate）")
            // When the rate changes, the track is replaced and clearPcm resets playing, so
            // playback prebuffers again at the new block size.
            if (outRate > 0 && outRate != trackRate) recreateAudioTrack(outRate)
            continue
          }
          if (outIdx < 0) break
          dec.getOutputBuffer(outIdx)?.let { obuf ->
            if (outInfo.size > 0) {
              obuf.position(outInfo.offset); val pcmData = ByteArray(outInfo.size); obuf.get(pcmData)
              rxFrames++
              produced++
              if (rxFrames == 1) Log.i(TAG, "首帧解码输出 PCM size=${pcmData.size}B rate=${trackRate}")
              appendPcm(pcmData)
            }
          }
          dec.releaseOutputBuffer(outIdx, false)
        }
        // 再向 decoder 喂包，每轮最多 MAX_FEED_PER_LOOP 包
        var fed = 0
        while (fed < MAX_FEED_PER_LOOP) {
          // pending holds a decrypted packet that no decoder input buffer has taken yet. It is fed
          // before anything new is polled, so packet order is preserved.
          var packet = pending
          if (packet == null) {
            val cipherText = downQueue.poll() ?: break
            val plain = cipher.decrypt(cipherText)
            // A packet that fails to decrypt or is empty is skipped without counting toward fed,
            // and the loop polls the next one.
            if (plain == null || plain.isEmpty()) continue
            if (!firstDecodedLogged) { firstDecodedLogged = true; Log.i(TAG, "首帧解密 opus len=${plain.size} hex=${hex(plain, 16)}") }
            packet = plain
          }
          pending = packet
          // A packet shorter than MIN_OPUS_PACKET never reaches the decoder. It becomes one 20 ms
          // zero block and does not count toward MAX_FEED_PER_LOOP.
          if (packet.size < MIN_OPUS_PACKET) {
            appendDtxSilence()
          } else {
            // Breaking here leaves pending set, so the same packet is retried at the start of the
            // next round.
            if (!feedDecoder(dec, packet)) break   // 无空闲输入缓冲：保留 pending 下一轮再喂
            fed++
            feedCount++
          }
          pending = null
        }
        // Sleeps 2 ms only when the round produced and fed nothing, to avoid a busy spin while
        // idle.
        if (produced == 0 && fed == 0) Thread.sleep(2)   // 空转给点小停
      } catch (e: InterruptedException) {
        Log.i(TAG, "downlink 被中断（stop 中）"); return
      } catch (e: Exception) {
        if (stopping || !running.get()) {
          Log.w(TAG, "downlink 退出（stop 中，忽略异常）", e); return
        }
        Log.e(TAG, "downlink 异常（完整栈），尝试重建 decoder", e)
        // The rebuild counter is never reset, so across the whole call at most
        // MAX_DECODER_REBUILDS (3) rebuilds happen before the call fails.
        val fresh = rebuildDecoder(dec)
        if (fresh == null) {
          Log.e(TAG, "decoder 重建失败，结束通话")
          fail("下行音频异常：${e.message ?: e.javaClass.simpleName}")
          return
        }
        dec = fresh                       // 用重建返回的新引用
        // Queued packets and buffered PCM from before the rebuild are discarded, so playback
        // restarts with prebuffering against the new decoder.
        downQueue.clear()                 // 丢弃旧密文帧
        clearPcm()                        // 丢弃旧 PCM 块
        pending = null
      }
    }
    Log.i(TAG, "downlink loop 结束")
  }

  /**
   * 播放线程：jitter buffer + 固定本地节奏。每次写一块 20ms PCM 到 AudioTrack，
   * 缓冲不足时补零样本。
   *
   * 预缓冲：缓冲达到 jitterTarget 块再开始取 PCM。
   * 自适应：每 50 块检查一次，有过 underrun/rebuffer → 目标深度 +1（上限 JITTER_MAX）；
   * 否则缓冲长期超出目标 4 块以上 → -1（下限 JITTER_MIN）。
   */
  private fun playbackLoop() {
    while (running.get() && !stopping) {
      try {
        val t = track
        if (t == null) { Thread.sleep(20); continue }
        if (t.state != AudioTrack.STATE_INITIALIZED) { Thread.sleep(20); continue }
        val samplesPerBlock = trackRate / 50
        val block = samplesPerBlock * 2          // 当前 rate 下 20ms 的 PCM 字节数
        if (block <= 0) { Thread.sleep(20); continue }

        if (!playing) {                         // 预缓冲阶段：先写零样本，等缓冲够了再放 PCM
          val filled = synchronized(pcmLock) { pcmBytes }
          // During prebuffering, one zero block is written and then the loop sleeps another 20 ms.
          // Playback starts once jitterTarget blocks are buffered: 6 × 1920 = 11520 bytes at 48
          // kHz.
          if (filled < jitterTarget * block) { t.write(ByteArray(block), 0, block, AudioTrack.WRITE_BLOCKING); Thread.sleep(20); continue }
          playing = true
          Log.i(TAG, "播放启动：预缓冲 ${filled}B（${filled/block} 块） jitterTarget=$jitterTarget")
        }
        var holding = false
        // While rebuffering, zero blocks are written at the normal pace and the buffer is left
        // untouched until it reaches jitterTarget blocks again.
        if (rebuffering) {   // 极端 rebuffer：缓冲未回到目标深度前只写零样本
          val filled = synchronized(pcmLock) { pcmBytes }
          if (filled < jitterTarget * block) {
            holding = true
          } else {
            rebuffering = false
            Log.i(TAG, "极端 rebuffer 恢复：缓冲=${filled}B（${filled/block} 块）")
          }
        }
        val blockData = ByteArray(block)
        if (!holding) {
          val wr = fillPcmBlock(blockData)
          if (wr < block) {
            underruns++; underSinceAdjust++
            if (wr == 0) consecutiveEmptyBlocks++ else consecutiveEmptyBlocks = 0
            // Ten consecutive empty blocks is 200 ms of silence.
            if (consecutiveEmptyBlocks >= REBUFFER_DEEP_BLOCKS) {
              consecutiveEmptyBlocks = 0; rebuffering = true; rebufferCount++; rebufferSinceAdjust++
              Log.w(TAG, "极端 rebuffer #$rebufferCount：连续空 ${REBUFFER_DEEP_BLOCKS} 块（≥200ms），暂停等待缓冲")
            }
            // 节流：首个 underrun + 每 100 次记一次
            if (underruns == 1 || underruns % 100 == 0) {
              val filled = synchronized(pcmLock) { pcmBytes }
              Log.w(TAG, "播放 underrun #$underruns filled=$wr/$block jitter=$jitterTarget buffer=${filled}B")
            }
          } else {
            consecutiveEmptyBlocks = 0
          }
        }
        t.write(blockData, 0, block, AudioTrack.WRITE_BLOCKING)
        playedBlocks++
        if (playedBlocks % 50 == 0) {           // 约每秒一次：调整 jitterTarget 并输出统计
          val filled = synchronized(pcmLock) { pcmBytes }
          // samplesPerBlock × 100 is bytes per second (rate × 2). For example, 19200 bytes at 48
          // kHz gives 19200000 / 96000 = 200 ms.
          val bufMs = (filled * 1000) / (samplesPerBlock * 100)
          var target = jitterTarget
          // Any underrun or rebuffer in the last 50 blocks (about 1 s) raises the target by one,
          // up to 10.
          if (underSinceAdjust > 0 || rebufferSinceAdjust > 0) target = minOf(JITTER_MAX, jitterTarget + 1)
          else if (filled > (target + 4) * block) target = maxOf(JITTER_MIN, target - 1)
          if (target != jitterTarget) Log.i(TAG, "jitterTarget 自适应 $jitterTarget → $target（本秒 underrun=$underSinceAdjust rebuffer=$rebufferSinceAdjust）")
          jitterTarget = target; underSinceAdjust = 0; rebufferSinceAdjust = 0
          Log.i(TAG, "下行统计：已收包=$rxPackets 已喂包=$feedCount 已解码帧=$rxFrames 已播块=$playedBlocks（≈${playedBlocks/50}s） underrun=$underruns rebuffer=$rebufferCount dtxSilence=$dtxSilence jitterTarget=$target 缓冲≈${bufMs}ms")
        }
      } catch (e: InterruptedException) {
        Log.i(TAG, "播放线程被中断（stop 中）"); return
      } catch (e: Exception) {
        if (stopping || !running.get()) {
          Log.w(TAG, "播放线程退出（stop 中，忽略异常）", e); return
        }
        Log.e(TAG, "播放异常（完整栈）", e)
        // A non-fatal playback error does not fail the call. The loop pauses 20 ms and tries
        // again.
        runCatching { Thread.sleep(20) }
      }
    }
    Log.i(TAG, "playback loop 结束")
  }

  /** 下行 DTX → 静音：追加一块（20ms）全 0 PCM 到播放缓冲。*/
  private fun appendDtxSilence() {
    // The silence block uses the current track rate, so it always equals one 20 ms playback block.
    val block = trackRate / 50 * 2
    rxFrames++
    dtxSilence++
    appendPcm(ByteArray(block))
    if (dtxSilence == 1 || dtxSilence % 100 == 0) Log.i(TAG, "DTX→静音：追加 ${block}B 纯静音块，累计 dtxSilence=$dtxSilence")
  }

  /** 把 [opus] 送入解码器。无空闲输入缓冲时返回 false。 */
  private fun feedDecoder(dec: MediaCodec, opus: ByteArray): Boolean {
    // Zero timeout: this never blocks the downlink thread.
    val inIdx = dec.dequeueInputBuffer(0L)
    if (inIdx >= 0) {
      val buf = dec.getInputBuffer(inIdx)
      if (buf != null) {
        buf.clear(); buf.put(opus)
        // The timestamp is taken from the local clock when the packet is fed, not from the sender.
        dec.queueInputBuffer(inIdx, 0, opus.size, System.nanoTime() / 1000, 0)
        return true
      }
    }
    return false
  }

  /** 致命故障：结束引擎运行并回调 UI 一次（不重复、不在 stop 中触发） */
  private fun fail(message: String) {
    if (stopping) return
    // getAndSet lets only the first failing thread call onError. The false value also ends every
    // worker loop.
    if (running.getAndSet(false)) {
      // 附带调用栈便于诊断
      Log.e(TAG, "engine fail: $message", Throwable("engine failure"))
      onError(message)
    }
  }

  /**
   * 释放全部音频/编解码资源，只执行一次（[releaseLock] + [released] 防重入）。
   * 先取走各字段引用并置 null，再逐个 release，每步单独 runCatching 兜底。
   *
   * @param callerTag  调用方标识，只供诊断日志。
   */
  private fun releaseAll(callerTag: String) {
    synchronized(releaseLock) {
      if (released) { Log.i(TAG, "releaseAll($callerTag): already released，跳过"); return }
      // released is set before anything is freed, so a second call returns at once even if a
      // release step below throws.
      released = true
      Log.i(TAG, "releaseAll($callerTag) called; 调用栈:\n\t" + Thread.currentThread().stackTrace.take(18).joinToString("\n\t") { "$it" })
      // track and decoder are taken under the same locks their replacement paths use, so a rebuild
      // cannot install a new instance that is then missed here.
      val oldTrack = synchronized(trackLock) { val v = track; track = null; v }
      val rec = recorder; recorder = null
      val enc = encoder; encoder = null
      val dec = synchronized(decoderLock) { val v = decoder; decoder = null; v }
      val echo = aec; aec = null
      val noise = ns; ns = null
      val mgr = audioManager; audioManager = null
      val fr = focusRequest; focusRequest = null
      oldTrack?.let { x ->
        Log.i(TAG, "releaseAll: track.state=${x.state}")
        runCatching { if (x.state == AudioTrack.STATE_INITIALIZED) x.stop() }.onFailure { Log.e(TAG, "track.stop 失败", it) }
        runCatching { x.flush() }.onFailure { Log.e(TAG, "track.flush 失败", it) }
        runCatching { x.release() }.onFailure { Log.e(TAG, "track.release 失败", it) }
      }
      runCatching { echo?.release() }.onFailure { Log.e(TAG, "AEC.release 失败", it) }
      runCatching { noise?.release() }.onFailure { Log.e(TAG, "NS.release 失败", it) }
      rec?.let {
        runCatching { it.stop() }.onFailure { Log.e(TAG, "record.stop 失败", it) }
        runCatching { it.release() }.onFailure { Log.e(TAG, "record.release 失败", it) }
      }
      enc?.let {
        runCatching { it.stop() }.onFailure { Log.e(TAG, "encoder.stop 失败", it) }
        runCatching { it.release() }.onFailure { Log.e(TAG, "encoder.release 失败", it) }
      }
      dec?.let {
        runCatching { it.stop() }.onFailure { Log.e(TAG, "decoder.stop 失败", it) }
        runCatching { it.release() }.onFailure { Log.e(TAG, "decoder.release 失败", it) }
      }
      if (mgr != null) {
        runCatching { if (fr != null) mgr.abandonAudioFocusRequest(fr) }.onFailure { Log.e(TAG, "abandonAudioFocus 失败", it) }
        runCatching { mgr.mode = AudioManager.MODE_NORMAL }.onFailure { Log.e(TAG, "恢复音频模式失败", it) }
      }
      downQueue.clear()
      clearPcm()
      Log.i(TAG, "releaseAll($callerTag): done")
    }
  }
}
