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
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Me tab, app update, AI roles / tasks / memory, governance. */
class MeTest : AppTestSupport() {


    /**
     * Logs in as [uid], opens the tab and waits for the log-out label, which shows once the page
     * has rendered. tapLast picks the last node with that text, so other nodes with the same label
     * are not tapped.
     */
    private fun openMe(uid: String = "alice") {
        login(uid)
        Ui.tapLast("我的")
        Ui.waitText("退出登录")
    }

    @Test
    fun meShowsAccountRenamesAndLogsOut() {
        openMe()
        Ui.waitText("UID alice · alice@example.test")
        Ui.waitText("登录设备 · 1")
        Ui.waitText("后端版本 stub-1")
        // Renaming goes through a dialog: type into its field, save, then wait for the new name to
        // show on the page.
        Ui.tap("改用户名")
        Ui.type("Ally")
        Ui.tap("保存")
        Ui.waitText("Ally")
        // Log-out sits at the foot of the page.
        Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 10_000f)
        // The last node with a ScrollBy action is taken as the page's scroller. It is scrolled by
        // 10,000 px, far past any page height, and the settle lets the scroll and recomposition
        // finish before the button is looked up.
        Ui.settle(1000)
        Ui.tap("退出登录")
        // The second tap confirms the log-out dialog. Only then does the app return to the QR
        // log-in screen and clear loggedIn.
        Ui.tap("退出")
        Ui.waitText("扫码登录")
        assertFalse(vm.loggedIn.value)
    }

    @Test
    fun languageSwitchRecreatesInEnglishAndFallsBackToChinese() {
        openMe()
        Ui.tap("语言")
        Ui.tap("English")
        // Picking English recreates the screen, so the English tab label must appear before the Me
        // tab can be found again by its English name.
        Ui.waitText("Community")
        Ui.tapLast("Me")
        Ui.waitText("Log out")
        assertEquals(AppLanguage.EN, L10n.language)
        // A string the dictionary lacks stays Chinese.
        assertEquals("没有译文的一句话", L10n.t("没有译文的一句话"))
    }

    @Test
    fun updateChecksDownloadsInstallsAndSkips() {
        openMe()
        // Auto-update is on by default: the check downloads the new version and posts a notification.
        Ui.tap("应用更新")
        Ui.waitText("发现新版本 0.17.2")
        Ui.waitText("安装包已下载")
        // The notification is checked through Robolectric's shadow NotificationManager by the
        // title in its extras, because nothing about it shows in the Compose tree.
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "新版本已下载" })
        Ui.tap("安装")
        // The install button starts a VIEW activity for an APK. It carries a content URI, not a
        // file path, which the three asserts pin down.
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        // Skipping the version hides it until a newer one comes.
        Ui.tap("跳过此版本")
        assertTrue(Ui.waitUntil { vm.updateInfo.value == null && !vm.updateOpen.value })
        // A forced recheck of the same manifest still leaves updateInfo null, which proves the
        // skipped version is stored and not just hidden from the dialog.
        vm.checkAppUpdate(force = true)
        assertTrue(Ui.waitUntil { !vm.updateChecking.value })
        assertNull(vm.updateInfo.value)
        Ui.tap("自动更新")
        assertTrue(Ui.waitUntil { !vm.autoUpdate.value })
    }

    @Test
    fun updateComparesVersionCodeAndRejectsChecksumMismatch() {
        // Auto-update is turned off first, so the check only records updateInfo and does not start
        // a download; the test starts the download itself with downloadUpdate.
        vm.setAutoUpdate(false)
        login("alice")
        // The dispatcher reads this var on every request, so replacing its text later changes what
        // the next check gets. The sha256 "00" is two hex digits and can never equal the 64-digit
        // SHA-256 of the served body, so the download always fails its check.
        var manifest = """{"version":"0.17.1","versionCode":114,"file":"a.apk","sha256":"00"}"""
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Only /version.json returns the manifest; every other path, including the APK
                // file, returns the same plain body.
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.requestUrl!!.encodedPath == "/version.json") MockResponse().setBody(manifest)
                    else MockResponse().setBody("apk bytes")
            }
            start()
        }
        try {
            // trimEnd drops the trailing slash that url("/") adds, so the app's base URL has the
            // same form as srv.baseUrl.
            System.setProperty("p8super.base", mock.url("/").toString().trimEnd('/'))
            fun check() { vm.checkAppUpdate(force = true); assertTrue(Ui.waitUntil { !vm.updateChecking.value }) }
            // With versionCode 114 the check must find no update, as the assert message states.
            check()
            assertNull("same version code is not an update", vm.updateInfo.value)
            // "114" occurs only in versionCode, so this bumps that field alone to 115 and the next
            // check reports an update.
            manifest = manifest.replace("114", "115")
            check()
            assertEquals(115, vm.updateInfo.value?.versionCode)
            // The download fetches the plain body, the checksum does not match, and so the error
            // message is set and no APK path is kept.
            vm.downloadUpdate()
            assertTrue(Ui.waitUntil { !vm.updateDownloading.value })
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
        Ui.tap("我的 AI 角色")
        Ui.waitText("徒步向导·助理")
        Ui.tap("新建")
        Ui.waitText("新建 AI 角色")
        Ui.type("厨师")
        // The dialog previews the full role name as the typed prefix plus the fixed suffix.
        Ui.waitText("完整名字会是「厨师·助理」")
        Ui.tap("创建")
        Ui.waitText("厨师·助理")
        Ui.tap("编辑")
        Ui.waitText("编辑 AI 角色")
        Ui.type("山路向导")
        Ui.tap("保存")
        Ui.waitText("山路向导·助理")
        // The first tap is the row's delete button and the second confirms the dialog, which has a
        // button with the same label.
        Ui.tap("删除")
        Ui.waitText("删除「山路向导·助理」？")
        Ui.tap("删除")
        // The deleted role is checked in vm: exactly one non-preset role is left, and none carries
        // the edited prefix.
        assertTrue(Ui.waitUntil {
            val mine = vm.myAiRoles.value.filter { !it.isPreset }
            mine.size == 1 && mine.none { it.name.startsWith("山路向导") }
        })
    }

    /** Taps the [text] button in the row titled [role] (the first one after the title). */
    private fun tapInRow(role: String, text: String) = Ui.tapNode { all ->
        all.dropWhile { Ui.textOf(it.second) != role }.first { Ui.textOf(it.second) == text }
    }

    @Test
    fun aiTasksShowScheduleToggleAndDelete() {
        store {
            // Each schedule string becomes a task whose label is checked at the end: daily:08:00
            // gives 每天 08:00, every:30m gives 每 30 分钟, every:2h gives 每 2 小时, every:3d gives 每 3
            // 天, and the empty string gives 手动. The weekly label comes from a task that is already
            // in the store.
            for (s in listOf("daily:08:00", "every:30m", "every:2h", "every:3d", "")) {
                val id = newId()
                tasks[id] = stub.Task(id, 502, "self", "任务 $s", s)
            }
        }
        openMe()
        Ui.tap("我的 AI 角色")
        Ui.waitText("徒步向导·助理")
        tapInRow("徒步向导·助理", "任务")
        Ui.waitText("盯着群里的集合时间")
        // This is the store's own Task object, so the later asserts on enabled read the server's
        // state directly.
        val watch = store { tasks.values.first { it.title == "盯着群里的集合时间" } }
        Ui.tap("暂停")
        assertTrue(Ui.waitUntil { !watch.enabled && "已暂停" in Ui.texts() })
        Ui.tap("恢复")
        assertTrue(Ui.waitUntil { watch.enabled && "恢复" !in Ui.texts() })
        tapInRow("盯着群里的集合时间", "删除")
        Ui.waitText("删除这个 AI 任务？")
        Ui.tap("删除")
        assertTrue(Ui.waitUntil { store { watch.id !in tasks } && "盯着群里的集合时间" !in Ui.texts() })
        // Texts are collected before and after scrolling because a lazy list only composes the
        // rows in view.
        val t = Ui.texts().toMutableSet()
        // The last node with ScrollToIndex is taken as the lazy task list. It is scrolled by
        // 100,000 px to reach its end.
        val list = Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        Ui.settle(1000)
        t += Ui.texts()
        for (label in listOf("每天 08:00", "每 30 分钟", "每 2 小时", "每 3 天", "手动", "每周 mon 09:00")) {
            assertTrue("$label in $t", label in t)
        }
    }

    @Test
    fun memoryConfirmAndDelete() {
        openMe()
        Ui.tap("我的 AI 角色")
        Ui.waitText("徒步向导·助理")
        tapInRow("徒步向导·助理", "记忆")
        Ui.waitText("Alice 喜欢早上出发，不爱走夜路")
        Ui.tap("是这样")
        // Confirming marks exactly one item as verified. Forgetting one of the two stored items
        // then leaves a single item.
        assertTrue(Ui.waitUntil { vm.memoryItems.value.count { it.verified } == 1 })
        Ui.tap("忘掉")
        Ui.waitText("真的忘掉吗？")
        Ui.tap("忘掉")
        assertTrue(Ui.waitUntil { vm.memoryItems.value.size == 1 })
    }

    @Test
    fun governanceShowsLedgerAndSubmitsAppeal() {
        openMe()
        Ui.tap("治理中心")
        Ui.waitText("内容与频道主题无关")
        Ui.tap("对结果有异议，可申诉")
        Ui.waitText("申诉理由")
        Ui.type("帖子写的就是城市里的事")
        Ui.tap("提交申诉")
        Ui.waitText("帖子写的就是城市里的事")
        // After the appeal is filed, it is listed once and no ledger entry can be appealed again.
        assertTrue(Ui.waitUntil { vm.appeals.value.size == 1 && vm.ledger.value.none { it.canAppeal } })
    }
}
