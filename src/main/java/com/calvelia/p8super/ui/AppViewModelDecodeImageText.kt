package com.calvelia.p8super.ui

import android.content.Context
import android.net.Uri

// ===== 图片扫码：解码失败返回 null =====
fun decodeImageText(context: Context, uri: Uri): String? = runCatching { ImageQrDecoder.decode(context, uri) }.getOrNull()
