package com.calvelia.p8super.ui

import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Mailbox and notifications (issue 12). */
class InboxTest : AppTestSupport() {
    @get:Rule val freshUi = FreshUiDispatcher()


    @Test
    fun mailboxOpensReadsAllAndDeletes() {
        synchronized(srv.store) { srv.store.mail(1, "system", "第二封", "正文二") }
        login("alice")
        MUi.tapLast("我的")
        assertTrue(MUi.waitUntil { vm.mailUnread.value == 2 })
        MUi.tap("信箱")
        MUi.waitText("欢迎使用")
        // Opening one marks it read and shows its body.
        MUi.tap("欢迎使用")
        MUi.waitText("这里会收到审核结果")
        assertTrue(MUi.waitUntil { vm.mails.value.first { it.title == "欢迎使用" }.read })
        MUi.tap("关闭")
        // Read-all clears the unread count and hides its button.
        MUi.tap("全部已读")
        assertTrue(MUi.waitUntil { vm.mails.value.all { it.read } && vm.mailUnread.value == 0 && "全部已读" !in Ui.texts() })
        MUi.tap("第二封")
        MUi.tap("删除这封")
        MUi.waitText("删除邮件？")
        MUi.tap("删除")
        assertTrue(MUi.waitUntil { vm.mails.value.size == 1 && synchronized(srv.store) { srv.store.mails.none { it.title == "第二封" } } })
    }

    /** Scrolls the top-most lazy list to its last row, so rows beyond the screen get composed. */
    private fun scrollToEnd() {
        val list = Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        MUi.settle(1000)
    }

    @Test
    fun notificationsPageOpenAndReadAll() {
        synchronized(srv.store) { repeat(35) { srv.store.notify(2, "system", "提醒 $it", "") } }
        login("bob")
        MUi.tapLast("我的")
        MUi.tap("通知")
        MUi.waitText("提醒 34")
        MUi.waitText("通知 · 36 未读")
        // Page two starts below the last id of page one: no repeats, newest first, all 36.
        scrollToEnd()
        MUi.tap("加载更多")
        assertTrue(MUi.waitUntil { vm.notifications.value.size == 36 && !vm.notifHasMore.value })
        val ids = vm.notifications.value.map { it.id }
        assertEquals(ids.sortedDescending(), ids)
        // Opening the post notification marks it read and goes to its channel.
        scrollToEnd()
        MUi.tap("Alice 赞了你的文章")
        assertTrue(MUi.waitUntil { vm.openChannel.value?.roomId == 20 && !vm.notificationsOpen.value })
        assertTrue(MUi.waitUntil { synchronized(srv.store) { srv.store.notifs.first { it.to == 2 && it.kind == "post_like" }.read } })
        vm.closeChannel()
        MUi.settle(500)
        MUi.tap("通知")
        MUi.waitText("全部已读")
        MUi.tap("全部已读")
        assertTrue(MUi.waitUntil { vm.notifUnread.value == 0 && vm.notifications.value.all { it.read } })
        assertFalse(Ui.texts().any { it.contains("未读") })
    }
}
