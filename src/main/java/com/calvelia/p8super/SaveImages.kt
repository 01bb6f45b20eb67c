/*
 * Saves each image URL in turn, then posts a single notice summarizing the results.
 */
package com.calvelia.p8super

import android.content.Context
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.util.ImageSaver

internal suspend fun saveImages(imgs: List<String>, ctx: Context, vm: AppViewModel) {
    var ok = 0; var fail = 0
    for (u in imgs) {
        val r = ImageSaver.saveFromUrl(ctx, u)
        if (r.isSuccess) ok++ else fail++
    }
    // One image gives a plain success or failure text. Any other count, including zero, reports
    // totals; for example, 3 images with 1 failure give ok=2, fail=1.
    vm.postNotice(when {
        imgs.size == 1 && fail == 0 -> "已保存到相册"
        imgs.size == 1 -> "保存失败"
        else -> "已保存 $ok 张" + (if (fail > 0) "，$fail 张失败" else "")
    })
}
