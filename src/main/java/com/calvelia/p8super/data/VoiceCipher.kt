/*
 * Encrypts and decrypts call audio frames with AES-GCM using one key per direction, with the
 * caller and callee taking opposite keys. Both keys are derived from a shared secret and the call
 * id through VoiceCrypto.deriveKey. encrypt gives each frame the next send sequence number, builds
 * a 12-byte nonce from it, writes a 40-byte header and authenticates that header and the call id
 * as associated data. decrypt reads the same header layout back and drops frames from other calls.
 * It authenticates the frame before a 64-entry sliding window records the sequence number, which
 * rejects replays and frames that are too old.
 */
package com.calvelia.p8super.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 通话音频帧加解密（P8V1 + AES-GCM）。
 * 方向唯一：主叫(caller)发送用 c2s 密钥，接收用 s2c；被叫反之。
 * 序列号：发送单调递增；接收用滑动窗口位图（容忍丢包/乱序，拒绝重放）。
 */
class VoiceCipher(
  private val callId: String,
  private val isCaller: Boolean,
  secret: ByteArray,
  private val senderId: Int,
) {
  private val sendKey: ByteArray
  private val recvKey: ByteArray
  private var sendSeq = 0
  private val sendLock = Any()

  // 接收侧滑动窗口：最高已收序号 + 64 位位图
  private var lastRecvSeq = -1
  private var recvBitmap = 0L
  private val recvLock = Any()

  /**
   * The first 8 bytes of the SHA-256 of the call id go into every header, so decrypt can drop
   * frames from another call before any AES work.
   */
  private val callHash: ByteArray = sha256(callId.toByteArray()).copyOf(8)

  init {
    val c2s = VoiceCrypto.deriveKey(secret, callId, "p8super-voice-v1-c2s")
    val s2c = VoiceCrypto.deriveKey(secret, callId, "p8super-voice-v1-s2c")
    if (isCaller) {
      sendKey = c2s
      recvKey = s2c
    } else {
      sendKey = s2c
      recvKey = c2s
    }
  }

  /** 加密一帧 Opus 为 P8V1 字节；异常返回 null */
  fun encrypt(opus: ByteArray): ByteArray? {
    synchronized(sendLock) {
      // The number is taken and incremented under the lock, so concurrent callers never share a
      // sequence number or nonce; a failed encryption still uses up its number.
      val seq = sendSeq++
      return runCatching {
        val nonce = nonceFor(seq)
        val header = buildHeader(seq, nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sendKey, "AES"), GCMParameterSpec(128, nonce))
        // Authenticating the header binds the sequence number, nonce and call hash to the
        // ciphertext, so changing any header byte makes decryption fail.
        cipher.updateAAD(header + callId.toByteArray())
        val ct = cipher.doFinal(opus)
        header + ct
      }.getOrNull()
    }
  }

  /** 解密 P8V1 帧到 Opus；验签/防重放失败返回 null */
  fun decrypt(frame: ByteArray): ByteArray? {
    // A frame needs at least the 40-byte header plus the 16-byte (128-bit) GCM tag.
    if (frame.size < HEADER_LEN + 16) return null
    // 魔数 P8V1
    if (frame[0] != 0x50.toByte() || frame[1] != 0x38.toByte() ||
      frame[2] != 0x56.toByte() || frame[3] != 0x31.toByte()
    ) return null

    val hdr = frame.copyOfRange(0, HEADER_LEN)
    val bb = ByteBuffer.wrap(hdr).order(ByteOrder.BIG_ENDIAN)
    // Skips the magic, two version bytes and the length short, which together take 8 bytes.
    bb.position(8)
    val frameCallHash = ByteArray(8).also { bb.get(it) }
    if (!frameCallHash.contentEquals(callHash)) return null
    bb.int // senderId（不校验）
    val seq = bb.int
    bb.int // timestamp（不处理）
    val nonce = ByteArray(12).also { bb.get(it) }

    synchronized(recvLock) {
      // This is only a check without commit, so a forged frame with a fresh number cannot use up
      // that slot in the window.
      if (!acceptSeq(seq, commit = false)) return null
      val plain = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(recvKey, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(hdr + callId.toByteArray())
        cipher.doFinal(frame, HEADER_LEN, frame.size - HEADER_LEN)
      }.getOrNull() ?: return null
      // Only a frame whose tag checked out moves the window.
      acceptSeq(seq, commit = true)
      return plain
    }
  }

  /** 滑动窗口判定：合法返回 true；commit 时记录位图 */
  private fun acceptSeq(seq: Int, commit: Boolean): Boolean {
    // The 64-bit window covers the highest and the 63 below it: with lastRecvSeq 100, seq 36 is
    // rejected and 37 still checked.
    if (seq < lastRecvSeq - 63) return false // 旧于窗口
    if (lastRecvSeq < 0) {
      if (commit) {
        lastRecvSeq = seq
        recvBitmap = 1L
      }
      return true
    }
    if (seq > lastRecvSeq) {
      // For example, with lastRecvSeq 10 and seq 13, the shift is 3, the old bits move up 3 and
      // bit 0 now marks 13.
      val shift = seq - lastRecvSeq
      if (commit) {
        // Kotlin's shl uses only the low 6 bits of the count, so a shift of 64 or more would not
        // clear the bitmap and is handled separately.
        recvBitmap = if (shift >= 64) 1L else (recvBitmap shl shift) or 1L
        lastRecvSeq = seq
      }
      return true
    }
    // Bit n stands for lastRecvSeq minus n; with lastRecvSeq 10, seq 8 uses bit 2.
    val bit = 1L shl (lastRecvSeq - seq)
    if ((recvBitmap and bit) != 0L) return false // 重放
    if (commit) recvBitmap = recvBitmap or bit
    return true
  }

  private fun buildHeader(seq: Int, nonce: ByteArray): ByteArray {
    val bb = ByteBuffer.allocate(HEADER_LEN).order(ByteOrder.BIG_ENDIAN)
    bb.put("P8V1".toByteArray(Charsets.US_ASCII))
    bb.put(1)
    bb.put(1)
    // Layout: magic 4, two bytes, length 2, call hash 8, sender 4, seq 4, timestamp 4, nonce 12,
    // for 40 bytes in total.
    bb.putShort(HEADER_LEN.toShort())
    bb.put(callHash)
    bb.putInt(senderId)
    bb.putInt(seq)
    bb.putInt((System.currentTimeMillis() and 0xFFFFFFFFL).toInt())
    bb.put(nonce)
    return bb.array()
  }

  /** nonce = 4字节零前缀 + 8字节大端序号 */
  private fun nonceFor(seq: Int): ByteArray {
    val n = ByteArray(12)
    val v = seq.toLong() and 0xFFFFFFFFL
    // The unsigned seq fills bytes 4 to 11, most significant first; seq 1 gives a last byte of 1
    // and zeros everywhere else.
    for (i in 0 until 8) n[4 + i] = ((v shr (8 * (7 - i))) and 0xFF).toByte()
    return n
  }

  /** 置零密钥 */
  fun destroy() {
    // This zeroes the same arrays that encrypt and decrypt use, so it belongs after the last
    // frame.
    sendKey.fill(0)
    recvKey.fill(0)
  }

  companion object {
    const val HEADER_LEN = 40

    private fun sha256(data: ByteArray): ByteArray =
      java.security.MessageDigest.getInstance("SHA-256").digest(data)
  }
}
