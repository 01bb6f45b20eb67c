/*
 * An Android Service that refuses binding by returning null from onBind. The companion's stop ends
 * a running instance from any Context.
 */
package com.calvelia.p8super.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** 后台常驻服务（清单中声明）；登录失效时由 AppViewModel 停止。 */
class P8SuperService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, P8SuperService::class.java))
        }
    }
}
