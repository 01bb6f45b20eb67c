package com.calvelia.p8super.ui

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared steps of the chat tests. Until the harness does it itself, the compose roots are laid out
 * every frame (lazy rows are composed in measure) and the activity's last frame runs before the
 * looper is reset (otherwise the next test gets no frames).
 */
abstract class ChatAppTest : AppTestSupport() {

    protected fun <T> store(block: stub.Store.() -> T): T = synchronized(srv.store) { srv.store.block() }

    protected fun tapDesc(desc: String) {
        val (root, node) = Ui.nodes().first { it.second.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> desc in d } == true }
        val c = node.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t, a, c.x, c.y, 0).also { root.view.rootView.dispatchTouchEvent(it) }.recycle()
        }
        Ui.idle()
    }

    protected fun openGroup() {
        Ui.tap("房间")
        Ui.waitText("周末徒步")
        Ui.tap("周末徒步")
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.id == 11 && vm.messages.value.isNotEmpty() && vm.members.value.isNotEmpty() })
    }

    private val handler = Handler(Looper.getMainLooper())
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    private val layoutKick = object : Runnable {
        @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
        override fun run() {
            runCatching { Ui.windows().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() } }
            handler.postDelayed(this, 16)
        }
    }

    @Before
    fun kickLayout() { handler.post(layoutKick) }

    @After
    fun finishFrames() {
        handler.removeCallbacks(layoutKick)
        runCatching { controller.pause().stop().destroy() }
        Ui.settle(300)
    }
}

/** Rooms tab and chat screen (issue 7). */
class ChatTest : ChatAppTest() {

    @Test
    fun roomsTabListsOpensClosesAndDeletesBehindConfirm() {
        store { room(10).let { addMsg(it, "human", 2, "Bob", "text", "还在吗") } }
        login("alice")
        Ui.tap("房间")
        Ui.waitText("周末徒步")
        Ui.waitText("还在吗")
        assertTrue(Ui.texts().contains(vm.rooms.value.first { it.id == 10 }.unread.toString()))
        openGroup()
        Ui.waitText(store { room(11).msgs.last().body })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.waitUntil { vm.chatRoom.value == null })
        // The DM's action deletes it, only after the confirm.
        Ui.tap("删除")
        Ui.waitText("确定删除与「Bob」的会话？")
        Ui.tap("取消")
        assertTrue(store { rooms.containsKey(10) })
        Ui.tap("删除")
        Ui.tap("删除")
        assertTrue(Ui.waitUntil { !store { rooms.containsKey(10) } && vm.rooms.value.none { it.id == 10 } })
    }

    @Test
    fun applyGroupDialogValidatesSubmitsAndListsApplications() {
        login("alice")
        Ui.tap("房间")
        Ui.tap("申请建群")
        Ui.type("读书小组", 0)
        Ui.type("短", 1)
        Ui.tap("提交")
        Ui.waitText("用途至少 4 个字")
        Ui.type("每周读一本书，一起讨论心得", 1)
        Ui.tap("提交")
        // Approval arrives as a group_application event: the dialog closes and the new group is listed.
        assertTrue(Ui.waitUntil { !vm.groupApplyOpen.value && vm.rooms.value.any { it.name == "读书小组" } })
        assertTrue(store { rooms.values.any { it.name == "读书小组" && it.ownerId == 1 } })
    }

    @Test
    fun sendWithMentionShowsOnceAndAiReplies() {
        login("alice")
        openGroup()
        Ui.tap("@徒步向导·助理")
        assertTrue(Ui.waitUntil { vm.mentions.value == listOf(502) })
        Ui.type("明天几点集合")
        tapDesc("发送")
        // The server echoes the message over the socket as well: it stays one row.
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "明天几点集合" && it.mentions == listOf(502) } } })
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.senderKind == "ai" && it.senderId == 502 } } })
        val aiReply = store { room(11).msgs.last { it.senderKind == "ai" } }
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.id == aiReply.id } })
        Ui.settle()
        assertEquals(1, vm.messages.value.count { it.body == "明天几点集合" })
        assertEquals(1, Ui.texts().count { it == "明天几点集合" })
        assertTrue(vm.mentions.value.isEmpty())
    }

    @Test
    fun messageEventShowsInOpenChatAndNotifiesForOtherRooms() {
        login("alice")
        openGroup()
        store { room(11).let { r -> addMsg(r, "human", 2, "Bob", "text", "我到了").also { pushMessage(r, it) } } }
        Ui.waitText("我到了")
        store { room(10).let { r -> addMsg(r, "human", 2, "Bob", "text", "私聊消息").also { pushMessage(r, it) } } }
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(Ui.waitUntil { shadowOf(nm).allNotifications.isNotEmpty() })
        assertTrue("私聊消息" !in Ui.texts())
    }

    @Test
    fun draftIsKeptPerRoomAndFailedTextComesBack() {
        login("alice")
        openGroup()
        Ui.type("还没写完的话")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.waitUntil { vm.chatRoom.value == null })
        Ui.tap("周末徒步")
        Ui.waitText("还没写完的话")
        // A send the server refuses shows the error and puts the text back for a resend.
        store { room(11).members.remove(1) }
        Ui.type("发不出去")
        tapDesc("发送")
        assertTrue(Ui.waitUntil { vm.chatError.value != null })
        Ui.waitText("发不出去")
        store { room(11).members[1] = "owner" }
        tapDesc("发送")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "发不出去" } } && vm.chatError.value == null })
    }
}
