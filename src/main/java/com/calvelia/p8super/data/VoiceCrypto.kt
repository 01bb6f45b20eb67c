/*
 * Provides the key agreement behind VoiceCipher. generateKey makes a temporary P-256 key pair and
 * exposes its public key as Base64 X.509 to send to the peer. sharedSecret combines the local
 * private key with the peer's Base64 public key into the raw ECDH secret. deriveKey runs that
 * secret through HKDF-SHA256, with the call id as salt and a direction label as info, to get a
 * 32-byte AES key.
 */
package com.calvelia.p8super.data

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 端到端加密工具：ECDH(P-256) 协商 + HKDF-SHA256 派生方向密钥。
 */
object VoiceCrypto {

  /** 本地临时密钥对 + 公钥 Base64（X.509 编码） */
  data class LocalKey(val keyPair: KeyPair, val publicB64: String)

  fun generateKey(): LocalKey {
    // 设备不支持 ECDH(P-256) 时 JCA 抛异常；转成带说明的 IllegalStateException
    try {
      val gen = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
      }
      val kp = gen.generateKeyPair()
      return LocalKey(kp, Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
    } catch (e: Throwable) {
      // Any failure, including errors that are not exceptions, is rethrown with the original as
      // its cause.
      throw IllegalStateException("设备不支持 ECDH(P-256)：${e.message}", e)
    }
  }

  /** 用本地私钥 + 对端公钥（Base64 X.509）协商共享密钥（32 字节） */
  fun sharedSecret(privateKey: PrivateKey, peerPublicB64: String): ByteArray {
    // Malformed Base64 or a key that is not EC throws from here and is not caught.
    val peerBytes = Base64.decode(peerPublicB64, Base64.NO_WRAP)
    val peerKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peerBytes))
    val ka = KeyAgreement.getInstance("ECDH").apply {
      init(privateKey)
      // Passing true as the last phase is correct for a two-party agreement, which needs only one
      // step.
      doPhase(peerKey, true)
    }
    return ka.generateSecret()
  }

  /** HKDF-SHA256：IKM=共享密钥, SALT=call_id, INFO=上下文 → len 字节密钥 */
  private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: String, len: Int = 32): ByteArray {
    // Extract
    val extract = Mac.getInstance("HmacSHA256").apply {
      // An empty call id gives an empty salt, which is replaced by 32 zero bytes, as HKDF
      // specifies when no salt is given.
      init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
    }
    val prk = extract.doFinal(ikm)
    // Expand
    val expand = Mac.getInstance("HmacSHA256").apply {
      init(SecretKeySpec(prk, "HmacSHA256"))
    }
    val out = ByteArrayOutputStream()
    var t = ByteArray(0)
    var i = 1
    // Each 32-byte block is HMAC over the previous block, the info and a counter starting at 1; 32
    // bytes need one block, while 40 need two (64 bytes) that are then cut to 40.
    while (out.size() < len) {
      expand.update(t)
      expand.update(info.toByteArray(Charsets.UTF_8))
      expand.update(i.toByte())
      t = expand.doFinal()
      out.write(t)
      i++
    }
    return out.toByteArray().copyOf(len)
  }

  /** 派生方向密钥：info 区分 c2s / s2c 方向 */
  fun deriveKey(secret: ByteArray, callId: String, info: String): ByteArray =
    hkdfSha256(secret, callId.toByteArray(Charsets.UTF_8), info)
}
