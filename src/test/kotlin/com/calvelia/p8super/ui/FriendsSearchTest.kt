/*
 * Covers the friends tab, friend management, the own QR invite, adding a friend or joining a
 * channel from pasted QR text, friend-token parsing, and search. Most tests log in and act only
 * through Ui, then check view-model flows or the server store. Two tests go past the UI. One calls
 * P8SuperApi directly before login to create real invites to paste. The other points the app's
 * base URL at a MockWebServer to record the order in which the search routes are tried, and puts
 * the URL back in finally so later tests reach the normal server.
 */
package com.calvelia.p8super.ui

import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.CreateInviteReq
import com.calvelia.p8super.data.P8SuperApi
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Friends tab, my QR, adding by QR and search. */
class FriendsSearchTest : AppTestSupport() {

    private fun openFriends() {
        login("alice")
        Ui.tapLast("好友与消息")
        // Bob's row shows the friends list has loaded.
        Ui.waitText("Bob")
    }

    @Test
    fun friendsTabListsFriendsAndOpensDm() {
        openFriends()
        assertTrue(Ui.texts().contains("Carol"))
        Ui.tap("Bob")
        // The DM with account 2 is room 10.
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.id == 10 })
    }

    @Test
    fun manageFriendRenamesBlocksAndRemoves() {
        openFriends()
        // A long press opens the manage menu for that friend.
        Ui.longPress("Bob")
        Ui.waitText("改备注")
        Ui.tap("改备注")
        Ui.waitText("保存")
        Ui.type("老鲍")
        Ui.tap("保存")
        Ui.waitText("老鲍")
        Ui.longPress("老鲍")
        Ui.waitText("拉黑（双方不能私信）")
        Ui.tap("拉黑（双方不能私信）")
        assertTrue(Ui.waitUntil { vm.friends.value.first { it.accountId == 2 }.blocked })
        Ui.longPress("老鲍")
        // The menu now offers unblocking, which confirms the block took effect.
        Ui.waitText("解除拉黑")
        Ui.tap("删除好友")
        assertTrue(Ui.waitUntil { vm.friends.value.none { it.accountId == 2 } && "老鲍" !in Ui.texts() })
    }

    @Test
    fun myQrShowsAndRegeneratesInvite() {
        openFriends()
        Ui.tap("加好友")
        Ui.waitText("让你的好友扫这个二维码")
        Ui.waitText("有效期至")
        val first = vm.invite.value!!.token
        Ui.tap("重新生成二维码")
        // A regenerated invite must carry a different, non-null token.
        assertTrue(Ui.waitUntil { vm.invite.value?.token.let { it != null && it != first } })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Ui.waitUntil { !vm.showMyQr.value })
    }

    @Test
    fun pastedQrAddsFriendAndJoinsChannel() {
        // The API calls suspend, so runBlocking is used. The cast throws if the call did not
        // return Ok.
        val friendQr = runBlocking { (P8SuperApi.createInvite(tokenOf("bob")) as ApiResult.Ok).value.qrContent }
        val channelQr = runBlocking {
            (P8SuperApi.createChannelInvite(tokenOf("carol"), 21, CreateInviteReq()) as ApiResult.Ok).value.deepLink
        }
        login("dave")
        Ui.tapLast("好友与消息")
        Ui.waitText("加好友")
        Ui.tap("加好友")
        // The test has no camera, so every scan goes through the paste-link path.
        fun paste(text: String) {
            Ui.tap("扫同城 P8 二维码")
            Ui.waitText("未检测到相机")
            Ui.tap("粘贴链接")
            Ui.type(text)
            Ui.tap("确定")
        }
        // Not a QR of ours: the QR page shows why.
        paste("hello")
        Ui.waitText("这不是有效的加好友二维码")
        paste(friendQr)
        Ui.waitText("已添加好友")
        assertTrue(Ui.waitUntil { vm.friends.value.any { it.uid == "bob" } })
        paste(channelQr)
        // Read under the store's lock because the server also reads and writes it. Account 4 must
        // be subscribed to channel 21.
        assertTrue(Ui.waitUntil { synchronized(srv.store) { 4 in srv.store.rooms[21]!!.subscribers } })
    }

    @Test
    fun friendTokenParsing() {
        val tok = "AbCdEfGh_1234-5678"
        assertEquals(tok, parseFriendToken("https://x.example/friend?t=$tok"))
        assertEquals(tok, parseFriendToken("https://x.example/friend?a=1&t=$tok&b=2"))
        // Surrounding spaces and quotes are stripped, and the token may also sit among other query
        // parameters.
        assertEquals(tok, parseFriendToken("  \"$tok\" "))
        // A t value that is too short is rejected.
        assertNull(parseFriendToken("https://x.example/friend?t=short"))
        assertNull(parseFriendToken("not a token at all"))
    }

    @Test
    fun searchFindsAndOpensHits() {
        login("alice")
        Ui.tapLast("我的")
        Ui.tap("搜索")
        Ui.waitText("输入关键词")
        Ui.type("城市")
        Ui.waitText("城市观察")
        // Switches to the channel results tab, which holds one hit.
        Ui.tap("频道 1")
        Ui.tapLast("城市观察")
        assertTrue(Ui.waitUntil { vm.openChannel.value?.roomId == 20 && !vm.searchOpen.value })
        vm.closeChannel()
        vm.openSearch()
        // Waits for the previous screen to close before searching again.
        Ui.settle(500)
        Ui.waitText("输入关键词")
        Ui.type("南门集合")
        Ui.waitText("消息 · 1")
        Ui.tapLast("这周六去西山，早上 7 点南门集合。")
        assertTrue(Ui.waitUntil { vm.chatRoom.value?.id == 11 && !vm.searchOpen.value })
    }

    @Test
    fun searchFallsBackToAltThenMessages() {
        login("alice")
        // From here on the server answers neither search route, only the message search.
        val paths = mutableListOf<String>()
        val mock = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val p = request.requestUrl!!.encodedPath
                    if (p.startsWith("/api/search")) synchronized(paths) { paths += p }
                    return if (p == "/api/search/messages") MockResponse().setBody(
                        """{"keyword":"雨","hits":[{"message_id":7,"room_id":11,"room_name":"周末徒步","body":"下午有雨","seq":3}]}""",
                    ) else MockResponse().setResponseCode(404).setBody("""{"error":"not found"}""")
                }
            }
            start()
        }
        try {
            // Redirects the app's requests to the mock server for the rest of this test.
            System.setProperty("p8super.base", mock.url("/").toString().trimEnd('/'))
            vm.openSearch()
            Ui.waitText("输入关键词")
            Ui.type("雨")
            Ui.waitText("服务器搜索当前只返回消息")
            // The app tries the general route, then the alternate one, and finally the
            // message-only route.
            assertEquals(listOf("/api/search", "/api/search/all", "/api/search/messages"), synchronized(paths) { paths.toList() })
            assertTrue(vm.searchFallback.value && vm.searchError.value == null)
            // The fallback shows only message results, with no people section.
            assertTrue("消息 1" in Ui.texts() && "人" !in Ui.texts())
        } finally {
            System.setProperty("p8super.base", srv.baseUrl)
            mock.shutdown()
        }
    }
}
