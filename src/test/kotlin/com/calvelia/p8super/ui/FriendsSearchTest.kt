package com.calvelia.p8super.ui

import android.os.SystemClock
import android.view.MotionEvent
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
import org.junit.Rule
import org.junit.Test

/** Friends tab, my QR, adding by QR and search (issue 11). */
class FriendsSearchTest : AppTestSupport() {
    @get:Rule val freshUi = FreshUiDispatcher()


    private fun longPress(text: String) {
        MUi.layout()
        val (root, node) = Ui.nodes().first { Ui.textOf(it.second) == text }
        val c = node.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0)
        root.view.rootView.dispatchTouchEvent(down)
        // The long-press timeout runs on real time.
        MUi.settle(800)
        val up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0)
        root.view.rootView.dispatchTouchEvent(up)
        MUi.idle()
    }

    /** A session token of the seeded account [uid], for acting as that user on the stand-in. */
    private fun tokenOf(uid: String): String = runBlocking {
        (P8SuperApi.login(srv.mintLoginToken(uid), "test-$uid", null) as ApiResult.Ok).value.token
    }

    private fun openFriends() {
        login("alice")
        MUi.tapLast("好友与消息")
        MUi.waitText("Bob")
    }

    @Test
    fun friendsTabListsFriendsAndOpensDm() {
        openFriends()
        assertTrue(Ui.texts().contains("Carol"))
        MUi.tap("Bob")
        assertTrue(MUi.waitUntil { vm.chatRoom.value?.id == 10 })
    }

    @Test
    fun manageFriendRenamesBlocksAndRemoves() {
        openFriends()
        longPress("Bob")
        MUi.waitText("改备注")
        MUi.tap("改备注")
        MUi.waitText("保存")
        MUi.type("老鲍")
        MUi.tap("保存")
        MUi.waitText("老鲍")
        longPress("老鲍")
        MUi.waitText("拉黑（双方不能私信）")
        MUi.tap("拉黑（双方不能私信）")
        assertTrue(MUi.waitUntil { vm.friends.value.first { it.accountId == 2 }.blocked })
        longPress("老鲍")
        MUi.waitText("解除拉黑")
        MUi.tap("删除好友")
        assertTrue(MUi.waitUntil { vm.friends.value.none { it.accountId == 2 } && "老鲍" !in Ui.texts() })
    }

    @Test
    fun myQrShowsAndRegeneratesInvite() {
        openFriends()
        MUi.tap("加好友")
        MUi.waitText("让你的好友扫这个二维码")
        MUi.waitText("有效期至")
        val first = vm.invite.value!!.token
        MUi.tap("重新生成二维码")
        assertTrue(MUi.waitUntil { vm.invite.value?.token.let { it != null && it != first } })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(MUi.waitUntil { !vm.showMyQr.value })
    }

    @Test
    fun pastedQrAddsFriendAndJoinsChannel() {
        val friendQr = runBlocking { (P8SuperApi.createInvite(tokenOf("bob")) as ApiResult.Ok).value.qrContent }
        val channelQr = runBlocking {
            (P8SuperApi.createChannelInvite(tokenOf("carol"), 21, CreateInviteReq()) as ApiResult.Ok).value.deepLink
        }
        login("dave")
        MUi.tapLast("好友与消息")
        MUi.waitText("加好友")
        MUi.tap("加好友")
        fun paste(text: String) {
            MUi.tap("扫同城 P8 二维码")
            MUi.waitText("未检测到相机")
            MUi.tap("粘贴链接")
            MUi.type(text)
            MUi.tap("确定")
        }
        // Not a QR of ours: the QR page shows why.
        paste("hello")
        MUi.waitText("这不是有效的加好友二维码")
        paste(friendQr)
        MUi.waitText("已添加好友")
        assertTrue(MUi.waitUntil { vm.friends.value.any { it.uid == "bob" } })
        paste(channelQr)
        assertTrue(MUi.waitUntil { synchronized(srv.store) { 4 in srv.store.rooms[21]!!.subscribers } })
    }

    @Test
    fun friendTokenParsing() {
        val tok = "AbCdEfGh_1234-5678"
        assertEquals(tok, parseFriendToken("https://x.example/friend?t=$tok"))
        assertEquals(tok, parseFriendToken("https://x.example/friend?a=1&t=$tok&b=2"))
        assertEquals(tok, parseFriendToken("  \"$tok\" "))
        assertNull(parseFriendToken("https://x.example/friend?t=short"))
        assertNull(parseFriendToken("not a token at all"))
    }

    @Test
    fun searchFindsAndOpensHits() {
        login("alice")
        MUi.tapLast("我的")
        MUi.tap("搜索")
        MUi.waitText("输入关键词")
        MUi.type("城市")
        MUi.waitText("城市观察")
        MUi.tap("频道 1")
        MUi.tapLast("城市观察")
        assertTrue(MUi.waitUntil { vm.openChannel.value?.roomId == 20 && !vm.searchOpen.value })
        vm.closeChannel()
        vm.openSearch()
        MUi.settle(500)
        MUi.waitText("输入关键词")
        MUi.type("南门集合")
        MUi.waitText("消息 · 1")
        MUi.tapLast("这周六去西山，早上 7 点南门集合。")
        assertTrue(MUi.waitUntil { vm.chatRoom.value?.id == 11 && !vm.searchOpen.value })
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
            System.setProperty("p8super.base", mock.url("/").toString().trimEnd('/'))
            vm.openSearch()
            MUi.waitText("输入关键词")
            MUi.type("雨")
            MUi.waitText("服务器搜索当前只返回消息")
            assertEquals(listOf("/api/search", "/api/search/all", "/api/search/messages"), synchronized(paths) { paths.toList() })
            assertTrue(vm.searchFallback.value && vm.searchError.value == null)
            assertTrue("消息 1" in Ui.texts() && "人" !in Ui.texts())
        } finally {
            System.setProperty("p8super.base", srv.baseUrl)
            mock.shutdown()
        }
    }
}
