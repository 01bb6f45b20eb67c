package com.calvelia.p8super.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Compresses phone images to balance quality and size for messaging.
 *
 * Uses Android APIs plus androidx ExifInterface:
 *  - BitmapFactory with inJustDecodeBounds for cheap dimension probing (no full decode)
 *  - inSampleSize for memory-efficient downsampling
 *  - Bitmap.createScaledBitmap for final exact-pixel resize
 *  - Bitmap.compress(JPEG, qualityPct) for output encoding
 *
 * Targets: max edge 1600px, JPEG quality 82, EXIF orientation baked in.
 *
 * Also: because we always re-encode as JPEG, the EXIF block disappears
 * (compress() doesn't write EXIF), so any GPS metadata is automatically stripped.
 */
object ImageCompressor {

    /** Longest edge to keep (px). Beyond this we downsample. */
    const val MAX_EDGE = 1600

    /** JPEG quality 0–100. */
    const val JPEG_QUALITY = 82

    /** Skip compression for files up to this size whose edges are within MAX_EDGE. */
    const val SMALL_MAX_BYTES = 1_048_576L  // 1 MB

    /** Result container — bytes + final dimensions. */
    data class Result(
        val bytes: ByteArray,
        val name: String,
        val mime: String = "image/jpeg",
        val width: Int,
        val height: Int,
    )

    /**
     * Compress the image at [uri] if it's larger than MAX_EDGE or the
     * "small" threshold. Returns null on any failure — caller should fall back
     * to passing the original bytes through unchanged.
     *
     * Strategy:
     *  1. Probe dimensions cheaply (inJustDecodeBounds, no memory cost)
     *  2. If already under MAX_EDGE AND under SMALL_MAX_BYTES → return null
     *     (caller will use the original, no point re-encoding)
     *  3. Else: derive inSampleSize so the largest edge ≥ MAX_EDGE,
     *     decode with downsampling, rotate per EXIF, then create the final
     *     scaled bitmap and JPEG-encode.
     */
    fun compress(ctx: Context, uri: Uri, originalBytes: ByteArray): Result? {
        if (originalBytes.isEmpty()) return null
        return try {
            // 1. Probe dimensions only — no allocations beyond the Options struct
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode returns no bitmap and fills the dimensions in probe. If the
            // stream cannot be opened, they stay unset and the check below returns null.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, probe) }
            val srcW = probe.outWidth
            val srcH = probe.outHeight
            if (srcW <= 0 || srcH <= 0) return null  // not an image

            // 2. Skip if already small enough
            if (srcW <= MAX_EDGE && srcH <= MAX_EDGE && originalBytes.size <= SMALL_MAX_BYTES) {
                return null
            }

            // 3. Compute downsample divisor (powers of 2)
            var sampleSize = 1
            // Halve only while the result still reaches MAX_EDGE, so the decoded bitmap never
            // drops below the target and the final step only shrinks. E.g. 4000x3000 stops at 2,
            // giving about 2000x1500.
            while (maxOf(srcW, srcH) / (sampleSize * 2) >= MAX_EDGE) sampleSize *= 2

            // 4. Decode with downsampling
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            // Each step reopens the URI because the earlier stream was already consumed and closed
            // by use.
            var working = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            } ?: return null

            // 5. Apply EXIF rotation
            val rotation = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { stream ->
                    val ex = ExifInterface(stream)
                    when (ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                } ?: 0f
            }.getOrDefault(0f)

            if (rotation != 0f) {
                val m = Matrix().apply { postRotate(rotation) }
                val rotated = Bitmap.createBitmap(working, 0, 0, working.width, working.height, m, true)
                // createBitmap may return the same instance. Recycling only a different result
                // keeps the bitmap still in use alive.
                if (rotated != working) { working.recycle(); working = rotated }
            }

            // 6. Final exact-pixel resize to keep longest edge at MAX_EDGE
            val (targetW, targetH) = targetSize(working.width, working.height)
            // Continuing the example, 2000x1500 scales by 0.8 to 1600x1200.
            if (targetW != working.width || targetH != working.height) {
                val resized = Bitmap.createScaledBitmap(working, targetW, targetH, true)
                if (resized != working) { working.recycle(); working = resized }
            }

            // 7. Encode to JPEG
            val bos = ByteArrayOutputStream()
            val ok = working.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos)
            // Dimensions are read before recycle because the bitmap cannot be used afterwards.
            val resultW = working.width
            val resultH = working.height
            working.recycle()
            if (!ok) return null
            val outBytes = bos.toByteArray()

            // Nothing usable was encoded
            if (outBytes.isEmpty()) return null

            Result(
                bytes = outBytes,
                name = "p8_${System.currentTimeMillis()}.jpg",
                mime = "image/jpeg",
                width = resultW,
                height = resultH,
            )
        } catch (t: Throwable) {
            null
        }
    }

    /** Compute target size — keeps longest edge at MAX_EDGE, preserves aspect. */
    fun targetSize(w: Int, h: Int, maxEdge: Int = MAX_EDGE): Pair<Int, Int> {
        // Non-positive sizes are passed through unchanged.
        if (w <= 0 || h <= 0) return w to h
        val longest = maxOf(w, h)
        if (longest <= maxEdge) return w to h
        val scale = maxEdge.toFloat() / longest
        // Extreme aspect ratios can truncate an edge to 0, e.g. 10000x1 gives 1600x0, so each edge
        // is held at 1 or more.
        return (w * scale).toInt().coerceAtLeast(1) to (h * scale).toInt().coerceAtLeast(1)
    }

    // ── File cleanup helpers ─────────────────────────────────

    /**
     * Delete files in `cacheDir/camera/` older than 24h.
     */
    fun cleanupOldCameraFiles(ctx: Context) {
        runCatching {
            val dir = File(ctx.cacheDir, "camera")
            if (!dir.isDirectory) return
            // 24h is 86,400,000 ms.
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            dir.listFiles()?.forEach { f ->
                if (f.isFile && f.lastModified() < cutoff) f.delete()
            }
        }
    }

    /**
     * Best-effort cleanup of a temp camera output URI. Tries ContentResolver.delete
     * first; if nothing was deleted, falls back to File.delete on the cache-relative path.
     */
    fun cleanupSentTemp(ctx: Context, uri: Uri) {
        runCatching {
            // Only delete files IN OUR cacheDir/camera. Never delete picker URIs.
            val path = uri.path ?: return@runCatching
            if (!path.contains("/camera/")) return@runCatching
            val deletedRows = ctx.contentResolver.delete(uri, null, null)
            // delete returns the number of rows removed. Zero means the provider removed nothing.
            if (deletedRows <= 0) {
                // The path is rebuilt from the part after the first "/camera/", e.g.
                // ".../camera/a.jpg" becomes cacheDir/camera/a.jpg.
                File(ctx.cacheDir, "camera/" + path.substringAfter("/camera/")).delete()
            }
        }
    }
}
