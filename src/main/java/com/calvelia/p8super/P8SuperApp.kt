/*
 * Runs once per process before any activity starts, setting up credential, localization, invite
 * code, app state and message notifier globals in a fixed order.
 */
package com.calvelia.p8super

import android.app.Application
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.InviteCodeStore
import com.calvelia.p8super.i18n.L10n
import com.calvelia.p8super.util.AppState
import com.calvelia.p8super.util.MessageNotifier

/// 应用入口：启动时初始化各全局单例。
class P8SuperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CredStore.init(this)
        L10n.init(this)
        InviteCodeStore.init(this)
        // The application context lives as long as the process, so keeping it in a global does not
        // hold an activity in memory.
        AppState.appContext = applicationContext
        MessageNotifier.init(this)
    }
}
