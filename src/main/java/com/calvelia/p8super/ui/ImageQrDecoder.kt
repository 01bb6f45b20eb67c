/*
 * Decodes a QR code from an image at a content Uri by reading the stream twice. The first read
 * only probes the bounds to choose a power-of-two sample size. The second decodes a bitmap whose
 * pixels are copied into an int array for zxing. The reader accepts only QR codes and uses the
 * try-harder hint. Each binarizer attempt catches decoding exceptions, so a failed decode yields
 * null rather than throwing.
 */
package com.calvelia.p8super.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

/**
 * 相册图片里的二维码解码（zxing）：
 * - 先只读尺寸，过大的图按 2 的幂降采样，避免整张大图进内存
 * - HybridBinarizer 解不出时再用 GlobalHistogramBinarizer 试一次
 * 读不到图片或没有二维码时返回 null。
 */
object ImageQrDecoder {

    /** Longest edge kept for decoding (px); larger images are sampled down. */
    const val MAX_EDGE = 2048

    fun decode(ctx: Context, uri: Uri): String? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, probe) }
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null  // not an image
        var sampleSize = 1
        // For a 5000×3000 image, 5000/2 = 2500 ≥ 2048, so sampleSize becomes 2; then 5000/4 = 1250
        // stops the loop, giving about 2500×1500. An image whose longest edge is at most 4095px
        // keeps sampleSize 1.
        while (maxOf(probe.outWidth, probe.outHeight) / (sampleSize * 2) >= MAX_EDGE) sampleSize *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The stream is reopened: the probe consumed the first one.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null
        val w = bmp.width
        val h = bmp.height
        // All w*h ints are held at once. After sampling, the longest edge is roughly below 4096px,
        // which bounds the array size.
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // The bitmap is recycled once its pixels are copied, since only the int array is used from
        // here on.
        bmp.recycle()
        val source = RGBLuminanceSource(w, h, pixels)
        val reader = MultiFormatReader().apply {
            setHints(mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ))
        }
        for (bin in listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))) {
            val text = runCatching { reader.decodeWithState(BinaryBitmap(bin)).text }.getOrNull()
            // reset clears the state kept by decodeWithState, so the second binarizer starts fresh
            // whether or not the first attempt threw.
            reader.reset()
            // A null or blank result counts as a miss, and the next binarizer is tried. Null is
            // returned only after both miss.
            if (!text.isNullOrBlank()) return text
        }
        return null
    }
}
