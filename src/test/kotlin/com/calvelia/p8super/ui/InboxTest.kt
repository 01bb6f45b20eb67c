/*
 * Checks the mailbox and notification pages against the server store. The tests seed and read that
 * store under synchronized(srv.store) because the server uses it as well. The mailbox test opens a
 * mail, marks all as read, and deletes one. The notifications test pages through 36 items, opens a
 * post notification that leads to its channel, and then marks everything read. scrollToEnd is
 * needed before any tap on a row or footer that lies below the visible part of the list.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mailbox and notifications. */
class InboxTest : AppTestSupport() {


    @Test
    fun mailboxOpensReadsAllAndDeletes() {
        // One extra mail for account 1 plus the seeded welcome mail gives 2 unread.
        synchronized(srv.store) { srv.store.mail(1, "system", "第二封", "正文二") }
        login("alice")
        Ui.tapLast("我的")
        assertTrue(Ui.waitUntil { vm.mailUnread.value == 2 })
        Ui.tap("信箱")
        Ui.waitText("欢迎使用")
        // Opening one marks it read and shows its body.
        Ui.tap("欢迎使用")
        Ui.waitText("这里会收到审核结果")
        assertTrue(Ui.waitUntil { vm.mails.value.first { it.title == "欢迎使用" }.read })
        Ui.tap("关闭")
        // Read-all clears the unread count and hides its button.
        Ui.tap("全部已读")
        // Once nothing is unread, the read-all button disappears.
        assertTrue(Ui.waitUntil { vm.mails.value.all { it.read } && vm.mailUnread.value == 0 && "全部已读" !in Ui.texts() })
        Ui.tap("第二封")
        Ui.tap("删除这封")
        Ui.waitText("删除邮件？")
        Ui.tap("删除")
        // The deletion must reach both the view model's list and the store.
        assertTrue(Ui.waitUntil { vm.mails.value.size == 1 && synchronized(srv.store) { srv.store.mails.none { it.title == "第二封" } } })
    }

    /** Scrolls the top-most lazy list to its last row, so rows beyond the screen get composed. */
    private fun scrollToEnd() {
        val list = Ui.nodes().map { it.second }.last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        // Found through ScrollToIndex, but scrolled with ScrollBy by a very large offset, so it
        // reaches the end whatever the row heights are.
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        Ui.settle(1000)
    }

    @Test
    fun notificationsPageOpenAndReadAll() {
        // 35 notices for account 2 plus one seeded unread post_like give the 36 in the header.
        synchronized(srv.store) { repeat(35) { srv.store.notify(2, "system", "提醒 $it", "") } }
        login("bob")
        Ui.tapLast("我的")
        Ui.tap("通知")
        Ui.waitText("提醒 34")
        Ui.waitText("通知 · 36 未读")
        // Page two starts below the last id of page one: no repeats, newest first, all 36.
        scrollToEnd()
        Ui.tap("加载更多")
        // After the second page all 36 are loaded and there are no more.
        assertTrue(Ui.waitUntil { vm.notifications.value.size == 36 && !vm.notifHasMore.value })
        val ids = vm.notifications.value.map { it.id }
        // Ids are strictly newest first across both pages.
        assertEquals(ids.sortedDescending(), ids)
        // Opening the post notification marks it read and goes to its channel.
        scrollToEnd()
        Ui.tap("Alice 赞了你的文章")
        assertTrue(Ui.waitUntil { vm.openChannel.value?.roomId == 20 && !vm.notificationsOpen.value })
        // The post_like notice is marked read on the server.
        assertTrue(Ui.waitUntil { synchronized(srv.store) { srv.store.notifs.first { it.to == 2 && it.kind == "post_like" }.read } })
        vm.closeChannel()
        Ui.settle(500)
        Ui.tap("通知")
        Ui.waitText("全部已读")
        Ui.tap("全部已读")
        assertTrue(Ui.waitUntil { vm.notifUnread.value == 0 && vm.notifications.value.all { it.read } })
        // No unread label is left anywhere on screen.
        assertFalse(Ui.texts().any { it.contains("未读") })
    }
}
