/*
 * Decodes QR codes from camera frames. analyze lets one frame through at a time using an atomic
 * flag, and decode copies the first image plane into a compact luminance array for the zxing
 * reader. A non-blank result that differs from the last one is passed to onDecoded. Frames that
 * arrive while another is being processed are closed and dropped.
 */
package com.calvelia.p8super.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraX ImageAnalysis 的 QR 解码器：把每帧 YUV 亮度平面交给 zxing 解码。
 * - 一次只处理一帧（busy 防重入），处理完必关 image，保证取流继续。
 * - 与上一次解出的内容相同时不回调（避免对着相机时重复触发）。
 */
class QrAnalyzer(private val onDecoded: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private val busy = AtomicBoolean(false)

    @Volatile
    private var lastText: String? = null

    override fun analyze(image: ImageProxy) {
        // compareAndSet lets only one caller in at a time; skipped frames are still closed so the
        // camera keeps delivering them.
        if (!busy.compareAndSet(false, true)) {
            image.close()
            return
        }
        try {
            val text = decode(image)
            // Only the last emitted text is compared, so scanning A, then B, then A again fires
            // three times.
            if (!text.isNullOrBlank() && text != lastText) {
                lastText = text
                onDecoded(text)
            }
        } catch (_: Throwable) {
            // 解码异常忽略，继续下一帧
        } finally {
            image.close()
            busy.set(false)
        }
    }

    private fun decode(image: ImageProxy): String? {
        val mediaImage = image.image ?: return null
        if (mediaImage.planes.isEmpty()) return null
        val plane = mediaImage.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0 || rowStride <= 0) return null

        val remaining = buffer.remaining()
        val raw = ByteArray(remaining)
        buffer.get(raw)

        // On the fast path the raw buffer is used directly, with rowStride as its data width. For
        // example, with rowStride 1024 and width 1000, the crop skips the 24 padding bytes on each
        // row.
        val source: PlanarYUVLuminanceSource = if (pixelStride == 1 && rowStride >= width) {
            // 紧凑布局：左上角 width*height 区域即亮度
            PlanarYUVLuminanceSource(raw, rowStride, height, 0, 0, width, height, false)
        } else {
            // 其它布局（如 pixelStride>1）：逐像素抽出 Y 重排成紧凑数组
            val out = ByteArray(width * height)
            var o = 0
            for (y in 0 until height) {
                var i = y * rowStride
                for (x in 0 until width) {
                    // Indexes past the buffer end are skipped, which leaves those output bytes at
                    // zero instead of throwing.
                    if (i >= 0 && i < remaining) out[o] = raw[i]
                    o++
                    i += pixelStride
                }
            }
            PlanarYUVLuminanceSource(out, width, height, 0, 0, width, height, false)
        }

        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: Throwable) {
            null
        } finally {
            // The reader is reset after every attempt, whether it succeeds or fails, so each frame
            // starts from a clean state.
            reader.reset()
        }
    }
}
