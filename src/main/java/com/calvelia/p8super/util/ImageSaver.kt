/*
 * Saves images as JPEG, quality 92, into the shared Pictures/P8Super album. saveFromUrl downloads
 * the bytes with one shared OkHttp client and decodes them into a Bitmap. It then passes the
 * Bitmap to saveBitmap under a name stamped to the second, and wraps any failure in a Result.
 * saveBitmap throws instead of returning a Result. On Android 10 and later it inserts a MediaStore
 * entry; on older versions it writes the file directly and starts a media scan.
 */
package com.calvelia.p8super.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ImageSaver {
    private val http = OkHttpClient.Builder().build()

    suspend fun saveFromUrl(ctx: Context, url: String): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the response even when error() throws for a non-2xx code or a missing
            // body.
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                resp.body?.bytes() ?: error("空响应")
            }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片解码失败")
            saveBitmap(ctx, bmp, "P8Super_${stamp()}")
        }
    }

    suspend fun saveBitmap(ctx: Context, bmp: Bitmap, name: String): Uri = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/P8Super")
                // IS_PENDING 1 hides the half-written entry from other apps until the flag is
                // cleared after the write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv)
                ?: error("无法创建相册条目")
            try {
                resolver.openOutputStream(uri)?.use { os ->
                    if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) error("编码失败")
                } ?: error("无法打开输出流")
                // Clearing the values first makes the update touch only the pending flag, which
                // publishes the finished image.
                cv.clear(); cv.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, cv, null, null)
            } catch (e: Exception) {
                // Deleting the row on any failure leaves no empty pending entry behind before the
                // exception propagates.
                resolver.delete(uri, null, null); throw e
            }
            uri
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "P8Super")
            if (!dir.exists() && !dir.mkdirs()) error("无法创建目录")
            // Two saves with the same name, such as two downloads within one second, write to one
            // file, and the later save replaces the earlier.
            val f = File(dir, "$name.jpg")
            f.outputStream().use { os ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)) error("编码失败")
            }
            // The scan starts without a callback, so the file Uri is returned without waiting for
            // it.
            MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), arrayOf("image/jpeg"), null)
            Uri.fromFile(f)
        }
    }

    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
