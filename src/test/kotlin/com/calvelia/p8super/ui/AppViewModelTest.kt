package com.calvelia.p8super.ui

import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.GroupInvitationOut
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/**
 * The view model's own rules: lost auth, realtime messages into the open room, a new token's socket,
 * the invite queue.
 */
class AppViewModelTest : AppTestSupport() {

    /** Logs in through the view model's own QR-login entry with a fresh link for [uid]. */
    private fun loginAs(uid: String) {
        vm.scanLogin(activity, srv.loginLink(uid))
        assertTrue(Ui.waitUntil { vm.loggedIn.value })
    }

    @Test
    fun lostAuthClearsSessionAndStateAndShowsLogin() {
        loginAs("alice")
        assertTrue(Ui.waitUntil { vm.rooms.value.isNotEmpty() && vm.friends.value.isNotEmpty() })
        // The server no longer knows the token: the next call gets 401.
        CredStore.session = CredStore.session!!.copy(token = "revoked-token-0000")
        vm.forceRefresh()
        assertTrue(Ui.waitUntil { !vm.loggedIn.value })
        Ui.waitText("粘贴邀请码或链接")
        assertNull(CredStore.session)
        assertTrue(vm.rooms.value.isEmpty() && vm.friends.value.isEmpty() && vm.chatRoom.value == null)
    }

    @Test
    fun realtimeMessageLandsInOpenRoomOnce() {
        loginAs("alice")
        assertTrue(Ui.waitUntil { vm.rooms.value.any { it.id == 11 } })
        vm.openRoom(11)
        assertTrue(Ui.waitUntil { vm.messages.value.size >= 3 && !vm.messagesLoading.value })
        assertTrue(Ui.waitUntil { srv.store.hub.online(1) })
        // Another member writes: the message reaches Alice only over the socket.
        val bob = tokenOf("bob")
        runBlocking { P8SuperApi.sendMessage(bob, 11, "Bob 的实时消息") }
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.body == "Bob 的实时消息" } })
        // Alice's own message comes back both as the send reply and as a socket event.
        vm.sendMessage("Alice 自己发的")
        assertTrue(Ui.waitUntil { vm.messages.value.any { it.body == "Alice 自己发的" } })
        Ui.settle(500)
        assertEquals(1, vm.messages.value.count { it.body == "Alice 自己发的" })
        assertEquals(1, vm.messages.value.count { it.body == "Bob 的实时消息" })
    }

    @Test
    fun newTokenReplacesTheRealtimeSocket() {
        loginAs("alice")
        assertTrue(Ui.waitUntil { srv.store.hub.online(1) })
        val bob = tokenOf("bob")
        CredStore.session = CredStore.session!!.copy(token = bob)
        vm.refreshMe()
        // The old token's socket is closed, not left delivering Alice's events beside Bob's.
        assertTrue(Ui.waitUntil { srv.store.hub.online(2) && !srv.store.hub.online(1) })
    }

    @Test
    fun groupInvitesShowOneAtATime() {
        val later = Instant.now().plusSeconds(3600).toString()
        val a = GroupInvitationOut(901, 11, "甲群", "Bob", later)
        val b = GroupInvitationOut(902, 12, "乙群", "Bob", later)
        val expired = GroupInvitationOut(903, 13, "旧群", "Bob", Instant.now().minusSeconds(60).toString())
        listOf(a, expired, b, a).forEach { vm.enqueueGroupInvite(it) }
        assertEquals(a, vm.incomingInvite.value)
        vm.dismissGroupInvite()
        assertEquals(b, vm.incomingInvite.value)
        vm.dismissGroupInvite()
        vm.enqueueGroupInvite(a)
        assertNull(vm.incomingInvite.value)
    }
}
