/*
 * Drives the rooms tab and chat screen through Ui, then checks the view model's flows and the
 * server store after each step. Every test seeds the store first, logs in, and then taps and
 * types. It waits with Ui.waitUntil because requests and socket events finish asynchronously.
 * ChatAppTest adds openGroup, which later steps depend on: it returns only after room 11 is open
 * and its history and member list have both loaded.
 */
package com.calvelia.p8super.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the chat tests. */
abstract class ChatAppTest : AppTestSupport() {

    /**
     * Returns only once the view model has room 11 open with both messages and members non-empty.
     * If it waited for the room id alone, later taps could run while those lists are still
     * loading.
     */
    protected fun openGroup() {
        Ui.tap("房间")
        Ui.waitText("周末徒步")
        Ui.tap("周末徒步")
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.id == 11 && vm.messages.value.isNotEmpty() && vm.members.value.isNotEmpty() })
    }
}

/** Rooms tab and chat screen. */
class ChatTest : ChatAppTest() {

    @Test
    fun roomsTabListsOpensClosesAndDeletesBehindConfirm() {
        // Seeds a message from account 2 in room 10 before login, so the list has a last-message
        // preview and an unread count for that room.
        store { room(10).let { addMsg(it, "human", 2, "Bob", "text", "还在吗") } }
        login("alice")
        Ui.tap("房间")
        Ui.waitText("周末徒步")
        Ui.waitText("还在吗")
        // The badge is matched against the view model's unread count for room 10, so the test does
        // not depend on a fixed number.
        assertTrue(Ui.texts().contains(vm.rooms.value.first { it.id == 10 }.unread.toString()))
        openGroup()
        // Waits for the newest stored message of room 11, which shows the history came from the
        // server.
        Ui.waitText(store { room(11).msgs.last().body })
        // Going back clears chatRoom and returns to the list, where the per-room actions live.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.waitUntil { vm.chatRoom.value == null })
        // The DM's action deletes it, only after the confirm.
        Ui.tap("删除")
        Ui.waitText("确定删除与「Bob」的会话？")
        // Cancelling has to leave room 10 in the store.
        Ui.tap("取消")
        assertTrue(store { rooms.containsKey(10) })
        // The first tap reopens the dialog; the second hits its confirm button, which shares the
        // same label.
        Ui.tap("删除")
        Ui.tap("删除")
        assertTrue(Ui.waitUntil { !store { rooms.containsKey(10) } && vm.rooms.value.none { it.id == 10 } })
        // A group's action leaves it (its owner may not: Bob owns it here).
        store { room(11).ownerId = 2 }
        Ui.tap("退出")
        Ui.waitText("确定退出「周末徒步」？")
        // This second tap on the same label is the dialog's confirm.
        Ui.tap("退出")
        // Both sides must drop the group: the server's member map and the listed rooms.
        assertTrue(Ui.waitUntil { 1 !in store { room(11).members } && vm.rooms.value.none { it.id == 11 } })
    }

    @Test
    fun assistantChipOpensItsChatAndManualPlaceSetsTheLabel() {
        login("alice")
        Ui.tap("@AI助手")
        // The room id is not fixed, so the store room is looked up through the open chat, and its
        // assistantOf must be account 1.
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.let { r -> store { room(r.id).assistantOf } } == 1 })
        // Picking a city by hand: the typed name becomes the place label.
        Ui.tap("📍 选城市")
        Ui.waitText("城市名")
        Ui.type("杭州")
        Ui.tap("确定")
        Ui.waitText("📍 杭州")
    }

    @Test
    fun applyGroupDialogValidatesSubmitsAndListsApplications() {
        login("alice")
        Ui.tap("房间")
        Ui.tap("申请建群")
        // Field 0 is the group name and field 1 its purpose.
        Ui.type("读书小组", 0)
        // A one-character purpose is refused with the minimum-length message.
        Ui.type("短", 1)
        Ui.tap("提交")
        Ui.waitText("用途至少 4 个字")
        Ui.type("每周读一本书，一起讨论心得", 1)
        Ui.tap("提交")
        // Approval arrives as a group_application event: the dialog closes and the new group is listed.
        assertTrue(Ui.waitUntil { !vm.groupApplyOpen.value && vm.rooms.value.any { it.name == "读书小组" } })
        // On the server the new group is owned by account 1.
        assertTrue(store { rooms.values.any { it.name == "读书小组" && it.ownerId == 1 } })
    }

    @Test
    fun sendWithMentionShowsOnceAndAiReplies() {
        login("alice")
        openGroup()
        // Tapping the assistant's chip puts its id, 502, into the pending mentions.
        Ui.tap("@徒步向导·助理")
        assertTrue(Ui.waitUntil { vm.mentions.value == listOf(502) })
        Ui.type("明天几点集合")
        Ui.tapDesc("发送")
        // The server echoes the message over the socket as well: it stays one row.
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "明天几点集合" && it.mentions == listOf(502) } } })
        // The AI reply is sent by account 502 in the store.
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.senderKind == "ai" && it.senderId == 502 } } })
        val aiReply = store { room(11).msgs.last { it.senderKind == "ai" } }
        // Waits until the reply reaches the view model, so the counts below run after both the
        // echo and the reply have arrived.
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.id == aiReply.id } })
        Ui.settle()
        // Exactly one row in the model and one on screen, even though the text came back both as
        // the send response and as a socket push.
        assertEquals(1, vm.messages.value.count { it.body == "明天几点集合" })
        assertEquals(1, Ui.texts().count { it == "明天几点集合" })
        // Sending clears the pending mentions.
        assertTrue(vm.mentions.value.isEmpty())
    }

    @Test
    fun messageEventShowsInOpenChatAndNotifiesForOtherRooms() {
        login("alice")
        openGroup()
        // pushMessage sends the stored message as a socket event for room 11, which is the open
        // chat, so it shows at once.
        store { room(11).let { r -> addMsg(r, "human", 2, "Bob", "text", "我到了").also { pushMessage(r, it) } } }
        Ui.waitText("我到了")
        // Room 10 is not open, so its message should raise a system notification instead.
        store { room(10).let { r -> addMsg(r, "human", 2, "Bob", "text", "私聊消息").also { pushMessage(r, it) } } }
        // Robolectric's shadow records every notification posted to the NotificationManager.
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(Ui.waitUntil { shadowOf(nm).allNotifications.isNotEmpty() })
        // The open chat keeps to its room (the rooms list below it may show the DM's last message).
        assertTrue(vm.messages.value.none { it.body == "私聊消息" })
    }

    @Test
    fun draftIsKeptPerRoomAndFailedTextComesBack() {
        login("alice")
        openGroup()
        Ui.type("还没写完的话")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.waitUntil { vm.chatRoom.value == null })
        // Reopening the room has to bring back the unsent draft typed before leaving.
        Ui.tap("周末徒步")
        Ui.waitText("还没写完的话")
        // A send the server refuses shows the error and puts the text back for a resend.
        store { room(11).members.remove(1) }
        Ui.type("发不出去")
        Ui.tapDesc("发送")
        assertTrue(Ui.waitUntil { vm.chatError.value != null })
        // The refused text is back in the input.
        Ui.waitText("发不出去")
        // Restoring membership and tapping send again resends the text that was put back.
        store { room(11).members[1] = "owner" }
        Ui.tapDesc("发送")
        assertTrue(Ui.waitUntil { store { room(11).msgs.any { it.body == "发不出去" } } && vm.chatError.value == null })
        // A later, unrelated error (a refused invite) puts back no text that went through.
        store { room(11).members.remove(1) }
        // Removing membership again makes this invite fail, so it raises a new chat error.
        vm.inviteToCurrentRoom(listOf(3))
        assertTrue(Ui.waitUntil { vm.chatError.value != null })
        Ui.settle()
        // No editable field may hold the text that was already sent.
        assertTrue(Ui.nodes().none { it.second.config.getOrNull(SemanticsProperties.EditableText)?.text == "发不出去" })
    }

    @Test
    fun searchHitOpensAroundItAndOlderPagePrepends() {
        // Seeds 80 messages; ids[60] is the 61st, the one the search below jumps to.
        val ids = store { room(11).let { r -> (1..80).map { addMsg(r, "human", 2, "Bob", "text", "第${it}条").id } } }
        login("alice")
        vm.openSearch()
        Ui.waitText("输入关键词")
        Ui.type("第61条")
        Ui.waitText("消息 · 1")
        Ui.tap("第61条")
        // pendingScrollMessageId returns to null once the chat has scrolled to the hit.
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.id == 11 && vm.pendingScrollMessageId.value == null })
        Ui.waitText("第61条")
        val first = vm.messages.value
        // The first page sits around the hit rather than starting at seq 1, and it contains the
        // hit.
        assertTrue(first.first().seq > 1 && first.any { it.id == ids[60] })
        // The top row loads the page before the oldest loaded message.
        val list = Ui.nodes().map { it.second }.first { n ->
            n.config.getOrNull(SemanticsActions.ScrollToIndex) != null && Ui.flatten(n).any { Ui.textOf(it) == "第61条" }
        }
        // Scrolling to index 0 composes the top row, which holds the load-older button.
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        Ui.waitText("加载更早的消息")
        Ui.tap("加载更早的消息")
        assertTrue(Ui.waitUntil { vm.messages.value.size > first.size })
        val now = vm.messages.value
        // After prepending, seqs stay ascending, ids stay unique, and the earlier rows are the
        // unchanged tail.
        assertEquals(now.map { it.seq }.sorted(), now.map { it.seq })
        assertEquals(now.size, now.map { it.id }.toSet().size)
        assertEquals(first, now.takeLast(first.size))
        // The older page goes back up to 50 seqs and is clamped at 1. For example, a first seq of
        // 60 gives 10, and a first seq of 31 gives 1.
        assertEquals(maxOf(1, first.first().seq - 50), now.first().seq)
    }
}
