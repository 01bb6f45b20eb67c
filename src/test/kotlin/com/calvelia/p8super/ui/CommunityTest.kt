/*
 * Exercises the channel features end to end: the channel list, paging of posts, subscribing and
 * leaving, posting by a manager, invite codes, the post reader, favorites, channel applications,
 * and joining by a pasted invite. Small helpers sit at the top. They read or add rooms in the
 * server store under its lock and pick semantics nodes by text or content description. scrollToEnd
 * composes the list footer that lazy loading hides. Each test seeds the store, logs in, and then
 * waits on view-model flows and store fields together, because every action makes a round trip to
 * the HTTP server.
 */
package com.calvelia.p8super.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.data.InviteCodeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.Room

class CommunityTest : AppTestSupport() {

    private fun room(id: Int) = store { room(id) }
    /**
     * Room id of the seeded channel that openCityChannel opens.
     */
    private val city = 20

    /** A public channel owned by bob that alice has not subscribed to. */
    private fun addChannel(name: String): Int = store {
        // Only account 2 is in the member map, so the logged-in account 1 sees the channel but is
        // not subscribed to it.
        Room(newId(), "channel", name).apply { ownerId = 2; members[2] = "owner"; topic = "$name 的简介" }
            .also { rooms[it.id] = it }.id
    }

    /** Taps the last node of the top window showing exactly [text] (a dialog's button after its title). */
    private fun tapLast(text: String) = Ui.tapNode { all -> all.filter { it.first === all.first().first && Ui.textOf(it.second) == text }.last() }

    /**
     * Nodes without a content description contribute nothing.
     */
    private fun descs() = Ui.nodes().flatMap { it.second.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Scrolls the post list to its load-more footer. */
    private fun scrollToEnd() {
        val list = Ui.nodes().last { it.second.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.second
        // An index equal to the number of posts is one row past the last post.
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(vm.posts.value.size)
        Ui.idle()
    }


    private fun openCityChannel() {
        Ui.waitText("城市观察")
        Ui.tap("城市观察")
        // Waits for the pinned post title, which shows the posts have loaded.
        Ui.waitText("地铁里的读书人")
    }

    @Test
    fun channelListFiltersSubscribedPinsAndRefreshes() {
        val club = addChannel("读书会")
        login("alice")
        Ui.waitText("读书会")
        Ui.tap("我的订阅")
        // The subscribed filter hides the new channel, because account 1 never subscribed to it.
        assertTrue(Ui.waitUntil { "读书会" !in Ui.texts() })
        assertTrue("城市观察" in Ui.texts())
        Ui.tap("全部频道")
        Ui.waitText("读书会")
        // 读书会 is the second row: pinning it moves it to the top and flips its icon.
        Ui.tapDesc("置顶频道", 1)
        assertTrue(Ui.waitUntil { 1 in room(club).pinnedBy && "取消置顶" in descs() })
        // Checked by the order of texts on screen: the pinned channel's name now comes before the
        // city channel's.
        assertTrue(Ui.waitUntil { Ui.texts().indexOf("读书会") < Ui.texts().indexOf("城市观察") })
        Ui.tapDesc("取消置顶")
        assertTrue(Ui.waitUntil { 1 !in room(club).pinnedBy })
        // A channel added after login appears only after an explicit refresh.
        addChannel("夜跑团")
        Ui.tap("刷新频道")
        Ui.waitText("夜跑团")
    }

    @Test
    fun channelPagesBySeenCursorAndSubscribeLeaveWork() {
        // Adds 25 posts by account 2 to the two seeded ones, 27 in all.
        store { repeat(25) { addPost(room(city), 2, "第${it}篇\n正文") } }
        login("alice")
        openCityChannel()
        // The pinned post leads the first page, then the 20 newest.
        assertTrue(Ui.waitUntil { vm.posts.value.size == 21 && vm.postsHasMore.value })
        assertEquals("地铁里的读书人", vm.posts.value.first().title)
        scrollToEnd()
        Ui.tap("加载更多")
        // The second page brings the total to 27 and ends paging.
        assertTrue(Ui.waitUntil { vm.posts.value.size == 27 && !vm.postsHasMore.value })
        // All 27 message ids are distinct, so the two pages do not overlap.
        assertEquals(27, vm.posts.value.map { it.messageId }.toSet().size)
        // The older seeded post only arrives on the second page.
        assertTrue("老街区的早市" in vm.posts.value.map { it.title })
        // Subscribe toggles both ways.
        Ui.tap("已订阅")
        assertTrue(Ui.waitUntil { 1 !in room(city).subscribers && "订阅" in Ui.texts() })
        Ui.tap("订阅")
        assertTrue(Ui.waitUntil { 1 in room(city).subscribers && "已订阅" in Ui.texts() })
        // Leave asks first; cancel keeps the subscription.
        Ui.tap("退出频道")
        Ui.waitText("退出「城市观察」？")
        Ui.tap("取消")
        assertTrue(1 in room(city).subscribers)
        Ui.tap("退出频道")
        Ui.waitText("退出「城市观察」？")
        // The dialog's confirm shares the button's label, so this third tap actually leaves.
        Ui.tap("退出频道")
        assertTrue(Ui.waitUntil { vm.openChannel.value == null && 1 !in room(city).subscribers })
    }

    @Test
    fun managerWritesPostsAiWritesAndHandsOutInviteCodes() {
        login("bob")
        openCityChannel()
        Ui.tap("发帖")
        Ui.waitText("发布文字帖")
        // The first line of the typed text becomes the post's title.
        Ui.type("雨后的街角\n积水映着霓虹。")
        Ui.tap("提交审核")
        Ui.waitText("雨后的街角")
        // The review composer from the header submits through the same path.
        Ui.tap("提交审核")
        Ui.waitText("写帖子")
        Ui.type("周末书市\n旧书摊又开张了。")
        Ui.tap("提交审核")
        Ui.waitText("周末书市")
        Ui.tap("AI 写")
        Ui.type("介绍城市里的公园")
        Ui.tap("确定")
        // The AI-written post's title starts with the prompt.
        assertTrue(Ui.waitUntil { store { room(city).msgs.any { it.title.startsWith("介绍城市里的公园") } } })
        // Invite code: generate, then send it to a friend by DM.
        Ui.tap("生成")
        Ui.waitText("邀请码：p8s2c_")
        // getValue throws if no code was stored for the channel.
        val code = vm.inviteCodes.value.getValue(city)
        assertFalse(isInviteExpired(vm.inviteExpiries.value[city]))
        Ui.waitText("有效期至")
        Ui.tap("邀请")
        Ui.waitText("选择要发送邀请码的好友")
        Ui.waitText("Alice")
        Ui.tap("Alice")
        // The DM room 10 must receive a message containing the code.
        assertTrue(Ui.waitUntil { store { room(10).msgs.any { code in it.body } } })
        // Restricted audience: only Alice may use this code.
        Ui.tap("邀请码")
        Ui.waitText("确定")
        Ui.tap("确定")
        Ui.waitText("指定一人")
        Ui.tap("指定一人")
        Ui.tap("Alice")
        Ui.tap("生成邀请码")
        Ui.waitText("定向码 · 只给指定的人")
        // The newest invite, by highest id, is limited to account 1.
        assertEquals(1, store { chanInvites.values.maxBy { it.id }.audienceAccountId })
    }

    @Test
    fun expiredInviteCodeOnlyOffersRegenerate() {
        // The rule behind the invite area: a past instant is expired; null or unparsable is not.
        assertTrue(isInviteExpired("2000-01-01T00:00:00Z"))
        assertFalse(isInviteExpired(null) || isInviteExpired("") || isInviteExpired("soon"))
        assertEquals(null, fmtInviteExpiry(null))
        login("bob")
        // Saves a past-dated code locally before the channel opens, so the invite area starts out
        // expired.
        InviteCodeStore.save(city, "p8s2c_oldcode12345678", null, "2000-01-01T00:00:00Z")
        openCityChannel()
        Ui.waitText("邀请码已过期")
        assertFalse("复制" in Ui.texts())
        vm.sendChannelInviteToFriend(1, city, "城市观察")
        // Gives the app time to act on the expired-code send; the DM must stay without that code.
        Ui.settle(500)
        assertFalse(store { room(10).msgs.any { "p8s2c_oldcode" in it.body } })
        Ui.tap("重新生成")
        // Regenerating replaces the saved code with a new one that has a future expiry.
        assertTrue(Ui.waitUntil { vm.inviteCodes.value[city] != "p8s2c_oldcode12345678" })
        Ui.waitText("有效期至")
    }

    @Test
    fun readerTogglesLikeFavoriteFollowAndHandlesComments() {
        login("alice")
        openCityChannel()
        Ui.waitText("老街区的早市")
        Ui.tap("老街区的早市")
        Ui.waitText("我也常去，豆浆特别好喝。")
        // The open post's message id is used for the store checks below.
        val post = vm.currentPost.value!!.messageId
        // Each toggle flips on the server and in the reader, then back.
        Ui.tap("\u2665 1")
        // The reader flips to an empty heart with count 0 while the server drops account 1 from
        // likes.
        assertTrue(Ui.waitUntil { 1 !in store { msgs[post]!!.likes } && "\u2661 0" in Ui.texts() })
        Ui.tap("\u2661 0")
        assertTrue(Ui.waitUntil { 1 in store { msgs[post]!!.likes } && "\u2665 1" in Ui.texts() })
        Ui.tap("\u2605 已收藏 1")
        assertTrue(Ui.waitUntil { 1 !in store { msgs[post]!!.favs.keys } && "\u2606 收藏" in Ui.texts() })
        Ui.tap("\u2606 收藏")
        // favs is a map keyed by account id.
        assertTrue(Ui.waitUntil { 1 in store { msgs[post]!!.favs.keys } })
        Ui.tap("已关注")
        // Unfollowing from the reader removes account 1 from the channel's subscribers.
        assertTrue(Ui.waitUntil { 1 !in room(city).subscribers && "关注" in Ui.texts() })
        // Comments: send, then delete the own one; a comment pushed by the server shows up.
        Ui.type("写得真好")
        Ui.tapDesc("发送评论")
        Ui.waitText("写得真好")
        // Bob's comment and its deletion arrive as post_comment / post_comment_deleted events.
        val bobs = store {
            stub.Comment(newId(), post, 2, "谢谢支持", stub.iso()).also {
                msgs[post]!!.comments += it
                // Builds the comment JSON for viewer 1 and pushes it to account 1 as a
                // post_comment event.
                hub.push(1, stub.obj("type" to "post_comment", "post_id" to post, "comment" to commentJson(it, 1)))
            }
        }
        Ui.waitText("谢谢支持")
        Ui.tap("删除")
        // Deleting the own comment flags it as deleted instead of removing it from the list.
        assertTrue(Ui.waitUntil { store { msgs[post]!!.comments.count { it.deleted } } == 1 })
        store { bobs.deleted = true; hub.push(1, stub.obj("type" to "post_comment_deleted", "post_id" to post, "comment_id" to bobs.id)) }
        // Both comments are flagged deleted in the view model, and the pushed comment's text is
        // gone from the screen.
        assertTrue(Ui.waitUntil { "谢谢支持" !in Ui.texts() && vm.postComments.value.count { it.deleted } == 2 })
        // AI summary guide, then a report.
        Ui.tap("AI 摘要")
        assertTrue(Ui.waitUntil { vm.postGuide.value != null })
        Ui.tap("关闭")
        Ui.tap("举报")
        Ui.type("广告")
        Ui.tap("确定")
        // Each report entry is paired with the reporter's account id as its first element.
        assertTrue(Ui.waitUntil { store { msgs[post]!!.reports.any { it.first == 1 } } })
    }

    @Test
    fun authorEditsPolishesPinsAndDeletesPost() {
        login("bob")
        openCityChannel()
        Ui.waitText("老街区的早市")
        Ui.tap("老街区的早市")
        Ui.waitText("评论 1")
        val post = vm.currentPost.value!!.messageId
        Ui.tap("编辑")
        Ui.type("老街区的早市\n改过的正文")
        Ui.tap("保存并重新审核")
        // The body saved on the server is the full typed text, title line included.
        assertTrue(Ui.waitUntil { store { msgs[post]!!.body } == "老街区的早市\n改过的正文" })
        Ui.tap("AI 润色")
        Ui.tap("开始整理")
        assertTrue(Ui.waitUntil { "整理成更清晰的要点" in store { msgs[post]!!.body } })
        Ui.tap("置顶")
        assertTrue(Ui.waitUntil { store { msgs[post]!!.pinned } })
        Ui.tap("删除")
        Ui.waitText("删除后无法恢复。")
        // The dialog's confirm shares its label with the reader's delete button, so the last node
        // in the top window is tapped.
        tapLast("删除")
        assertTrue(Ui.waitUntil { store { msgs[post]!!.deleted } })
    }

    @Test
    fun favoritesListOpensAndRemovesPosts() {
        login("alice")
        Ui.tapLast("我的")
        Ui.tap("我的收藏")
        Ui.waitText("老街区的早市")
        Ui.tap("老街区的早市")
        Ui.waitText("我也常去，豆浆特别好喝。")
        vm.closePost()
        vm.openFavorites()
        // A removal while a load runs would be reloaded by that stale load: wait for it first.
        assertTrue(Ui.waitUntil { !vm.favoritesLoading.value && "1 篇" in Ui.texts() })
        Ui.tapDesc("取消收藏")
        Ui.waitText("还没有收藏的文章")
        // No post in the store keeps account 1 among its favorites.
        assertTrue(store { msgs.values.none { 1 in it.favs } })
    }

    @Test
    fun applyForChannelShowsResultAndHistory() {
        login("alice")
        Ui.waitText("申请频道")
        Ui.tap("申请频道")
        Ui.type("街头美食")
        Ui.type("记录城市里好吃的小店和摊位", 1)
        Ui.tap("提交")
        // Approved at once: the dialog closes and the new channel is listed.
        assertTrue(Ui.waitUntil { !vm.applyOpen.value && store { rooms.values.any { it.type == "channel" && it.name == "街头美食" } } })
        Ui.waitText("街头美食")
        Ui.tap("申请频道")
        // The history button shows a count of 1 after the first application.
        Ui.tap("历史(1)")
        Ui.waitText("已通过")
        Ui.tap("确定")
        // A rejected application keeps the dialog open with the reason.
        Ui.type("x")
        Ui.type("太短了但有四个字", 1)
        Ui.tap("提交")
        // A one-character name fails the 2 to 20 length rule, and the dialog stays open with that
        // reason.
        Ui.waitText("频道名需 2-20 个字")
    }

    @Test
    fun pastedChannelInviteJoinsChannel() {
        val token = store {
            // An invite for channel 20, open to anyone, valid for an hour from now.
            stub.ChanInvite(newId(), city, token("p8s2c_"), "anyone", 0, stub.now().plusSeconds(3600)).also { chanInvites[it.token] = it }.token
        }
        login("dave")
        Ui.tap("管理频道")
        // Pasted as a full URL with the token in the t parameter.
        Ui.type("${srv.baseUrl}/channel?t=$token")
        Ui.tap("加入")
        // The account logged in as "dave" has id 4.
        assertTrue(Ui.waitUntil { 4 in room(city).subscribers })
    }
}
