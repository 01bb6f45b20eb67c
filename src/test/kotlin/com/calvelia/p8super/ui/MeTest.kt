package com.calvelia.p8super.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.i18n.AppLanguage
import com.calvelia.p8super.i18n.L10n
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Me tab, app update, AI roles / tasks / memory, governance (issue 13). */
class MeTest : AppTestSupport() {
    @get:Rule val freshUi = FreshUiDispatcher()


    private fun openMe(uid: String = "alice") {
        login(uid)
        MUi.tapLast("我的")
        MUi.waitText("退出登录")
    }

    @Test
    fun meShowsAccountRenamesAndLogsOut() {
        openMe()
        MUi.waitText("UID alice · alice@example.test")
        MUi.waitText("登录设备 · 1")
        MUi.waitText("后端版本 stub-1")
        MUi.tap("改用户名")
        MUi.type("Ally")
        MUi.tap("保存")
        MUi.waitText("Ally")
        // Log-out sits at the foot of the page.
        Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 10_000f)
        MUi.settle(1000)
        MUi.tap("退出登录")
        MUi.tap("退出")
        MUi.waitText("扫码登录")
        assertFalse(vm.loggedIn.value)
    }

    @Test
    fun languageSwitchRecreatesInEnglishAndFallsBackToChinese() {
        openMe()
        MUi.tap("语言")
        MUi.tap("English")
        MUi.waitText("Community")
        MUi.tapLast("Me")
        MUi.waitText("Log out")
        assertEquals(AppLanguage.EN, L10n.language)
        // A string the dictionary lacks stays Chinese.
        assertEquals("没有译文的一句话", L10n.t("没有译文的一句话"))
    }

    @Test
    fun updateChecksDownloadsInstallsAndSkips() {
        openMe()
        // Auto-update is on by default: the check downloads the new version and posts a notification.
        MUi.tap("应用更新")
        MUi.waitText("发现新版本 0.17.2")
        MUi.waitText("安装包已下载")
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "新版本已下载" })
        MUi.tap("安装")
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        // Skipping the version hides it until a newer one comes.
        MUi.tap("跳过此版本")
        assertTrue(MUi.waitUntil { vm.updateInfo.value == null && !vm.updateOpen.value })
        vm.checkAppUpdate(force = true)
        assertTrue(MUi.waitUntil { !vm.updateChecking.value })
        assertNull(vm.updateInfo.value)
        MUi.tap("自动更新")
        assertTrue(MUi.waitUntil { !vm.autoUpdate.value })
    }

    @Test
    fun updateComparesVersionCodeAndRejectsChecksumMismatch() {
        vm.setAutoUpdate(false)
        login("alice")
        var manifest = """{"version":"0.17.1","versionCode":114,"file":"a.apk","sha256":"00"}"""
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.requestUrl!!.encodedPath == "/version.json") MockResponse().setBody(manifest)
                    else MockResponse().setBody("apk bytes")
            }
            start()
        }
        try {
            System.setProperty("p8super.base", mock.url("/").toString().trimEnd('/'))
            fun check() { vm.checkAppUpdate(force = true); assertTrue(MUi.waitUntil { !vm.updateChecking.value }) }
            check()
            assertNull("same version code is not an update", vm.updateInfo.value)
            manifest = manifest.replace("114", "115")
            check()
            assertEquals(115, vm.updateInfo.value?.versionCode)
            vm.downloadUpdate()
            assertTrue(MUi.waitUntil { !vm.updateDownloading.value })
            assertEquals("安装包校验失败，请重新下载", vm.updateError.value)
            assertNull(vm.downloadedApkPath.value)
        } finally {
            System.setProperty("p8super.base", srv.baseUrl)
            mock.shutdown()
        }
    }

    @Test
    fun aiRolesCreateEditDelete() {
        openMe()
        MUi.tap("我的 AI 角色")
        MUi.waitText("徒步向导·助理")
        MUi.tap("新建")
        MUi.waitText("新建 AI 角色")
        MUi.type("厨师")
        MUi.waitText("完整名字会是「厨师·助理」")
        MUi.tap("创建")
        MUi.waitText("厨师·助理")
        MUi.tap("编辑")
        MUi.waitText("编辑 AI 角色")
        MUi.type("山路向导")
        MUi.tap("保存")
        MUi.waitText("山路向导·助理")
        MUi.tap("删除")
        MUi.waitText("删除「山路向导·助理」？")
        MUi.tap("删除")
        assertTrue(MUi.waitUntil {
            val mine = vm.myAiRoles.value.filter { !it.isPreset }
            mine.size == 1 && mine.none { it.name.startsWith("山路向导") }
        })
    }

    /** Taps the last node showing exactly [text]: the one on the top-most page of this window. */
    private fun tapOnTopPage(text: String) = MUi.tapLast(text)

    /** Taps the [text] button in the role row titled [role] (the nearest one below the title). */
    private fun tapInRow(role: String, text: String) = MUi.tapNode { all ->
        val y = all.first { Ui.textOf(it.second) == role }.second.boundsInWindow.top
        all.filter { Ui.textOf(it.second) == text && it.second.boundsInWindow.top > y }.minBy { it.second.boundsInWindow.top }
    }

    @Test
    fun aiTasksListWithScheduleText() {
        synchronized(srv.store) {
            for (s in listOf("daily:08:00", "every:30m", "every:2h", "every:3d", "")) {
                val id = srv.store.newId()
                srv.store.tasks[id] = stub.Task(id, 502, "self", "任务 $s", s)
            }
        }
        openMe()
        MUi.tap("我的 AI 角色")
        MUi.waitText("徒步向导·助理")
        tapInRow("徒步向导·助理", "任务")
        MUi.waitText("盯着群里的集合时间")
        val t = Ui.texts().toMutableSet()
        val list = Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        MUi.settle(1000)
        t += Ui.texts()
        for (label in listOf("每天 08:00", "每 30 分钟", "每 2 小时", "每 3 天", "手动", "每周 mon 09:00")) {
            assertTrue("$label in $t", label in t)
        }
    }

    @Test
    fun memoryConfirmAndDelete() {
        openMe()
        MUi.tap("我的 AI 角色")
        MUi.waitText("徒步向导·助理")
        tapInRow("徒步向导·助理", "记忆")
        MUi.waitText("Alice 喜欢早上出发，不爱走夜路")
        MUi.tap("是这样")
        assertTrue(MUi.waitUntil { vm.memoryItems.value.count { it.verified } == 1 })
        MUi.tap("忘掉")
        MUi.waitText("真的忘掉吗？")
        MUi.tap("忘掉")
        assertTrue(MUi.waitUntil { vm.memoryItems.value.size == 1 })
    }

    @Test
    fun governanceShowsLedgerAndSubmitsAppeal() {
        openMe()
        MUi.tap("治理中心")
        MUi.waitText("内容与频道主题无关")
        MUi.tap("对结果有异议，可申诉")
        MUi.waitText("申诉理由")
        MUi.type("帖子写的就是城市里的事")
        MUi.tap("提交申诉")
        MUi.waitText("帖子写的就是城市里的事")
        assertTrue(MUi.waitUntil { vm.appeals.value.size == 1 && vm.ledger.value.none { it.canAppeal } })
    }
}
