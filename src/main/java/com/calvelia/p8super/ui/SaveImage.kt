/*
 * Waits for ImageSaver.saveFromUrl's Result, clears saving, then writes a success message or the
 * exception's message, with a fallback message when that is null.
 */
package com.calvelia.p8super.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calvelia.p8super.util.ImageSaver

/** 保存图片到系统相册，完成后把 saving 置为 false，并把结果写入 saveMsg。 */
suspend fun saveImage(ctx: Context, url: String, saving: MutableState<Boolean>, saveMsg: MutableState<String>) {
        val r = ImageSaver.saveFromUrl(ctx, url)
        saving.value = false
        saveMsg.value = if (r.isSuccess) "已保存到相册" else "保存失败：" + (r.exceptionOrNull()?.message ?: "未知错误")
}
