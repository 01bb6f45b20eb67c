/*
 * Renders a string as a black-on-white QR image in Compose and extracts a friend token from
 * scanned text. QrImage caches a bitmap for each content and size pair, built by encodeQr from a
 * zxing bit matrix. parseFriendToken tries a t query parameter first, then falls back to a bare
 * token.
 */
package com.calvelia.p8super.ui

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.calvelia.p8super.i18n.L10n

/**
 * Captures the value of a t parameter that follows ? or &, and only when it has 16 or more
 * URL-safe characters.
 */
private val FRIEND_QR_URL = Regex("""[?&]t=([A-Za-z0-9_\-]{16,})""")
/**
 * The whole trimmed string must consist of 16 or more of the same characters.
 */
private val BARE_TOKEN = Regex("""^[A-Za-z0-9_\-]{16,}$""")

// 二维码卡片背景：白色。
val QrCardBg = Color(0xFFFFFFFF)

/**
 * 把 [content] 渲染成二维码图片。用 zxing [QRCodeWriter] 生成 720px 的 Bitmap，再
 * 通过 remember 缓存为 ImageBitmap。生成失败时不渲染。
 * 用 [FilterQuality.None] 保持像素级清晰，避免小尺寸被 bilinear 糊花。
 */
@Composable
fun QrImage(content: String, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on both content and size, so a change in either regenerates the image, even though the
    // pixel size is always 720.
    val bitmap = remember(content, size) {
        runCatching { encodeQr(content, qrPixelSize = 720) }.getOrNull()?.asImageBitmap()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = L10n.t("二维码"),
            modifier = modifier.size(size),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Any exception thrown here is absorbed by runCatching in QrImage, which then draws nothing.
 */
private fun encodeQr(text: String, qrPixelSize: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 1,
    )
    val matrix: BitMatrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, qrPixelSize, qrPixelSize, hints,
    )
    // The bitmap takes its size from the matrix, not from qrPixelSize.
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val rowOff = y * w
        for (x in 0 until w) {
            // 黑块 / 白底
            pixels[rowOff + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, w, 0, 0, w, h)
    }
}

/**
 * 从扫到的原始 raw（二维码文本 / URL）里提取 friend token。逻辑：
 * - 若含 `?t=<token>` 或 `&t=<token>`（形如 URL），抽出 token；
 * - 否则若 raw 自身就是一个 16+ 字符、只含 base64url 字符，当 bare token 用；
 * - 其它返回 null。
 */
fun parseFriendToken(raw: String): String? {
    // First trims whitespace, then quote characters and spaces at both ends. For example, ' "abc"
    // ' becomes abc.
    val trimmed = raw.trim().trim('"', '\'', ' ')
    // The URL form is checked first, and only its first match is used. For a=1&t=<token>&x=2, the
    // capture stops at the next &.
    FRIEND_QR_URL.find(trimmed)?.let { return it.groupValues[1] }
    if (BARE_TOKEN.matches(trimmed)) return trimmed
    return null
}
