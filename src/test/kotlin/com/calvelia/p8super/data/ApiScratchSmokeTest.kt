package com.calvelia.p8super.data

import kotlinx.coroutines.runBlocking
import org.junit.Test

class ApiScratchSmokeTest {
    @Test fun smoke() = runBlocking {
        val srv = stub.StubServer().apply { start(0) }
        System.setProperty("p8super.base", srv.baseUrl)
        val l = P8SuperApi.login(srv.mintLoginToken("alice"), "dev1", "phone")
        println("login $l")
        val t = (l as ApiResult.Ok).value.token
        fun p(n: String, r: ApiResult<*>) = println("$n -> " + (if (r is ApiResult.Ok) "OK " + r.value.toString().take(150) else r.toString()))
        p("me", P8SuperApi.me(t)); p("rooms", P8SuperApi.listRooms(t)); p("friends", P8SuperApi.listFriends(t))
        p("msgs", P8SuperApi.listMessages(t, 10, 0)); p("send", P8SuperApi.sendMessage(t, 10, "hi"))
        p("members", P8SuperApi.roomMembers(t, 11)); p("channels", P8SuperApi.channels(t))
        p("posts", P8SuperApi.channelPosts(t, 20)); p("subs", P8SuperApi.listSubscriptions(t))
        val post = (P8SuperApi.channelPosts(t, 20) as ApiResult.Ok).value.posts.first().messageId
        p("post", P8SuperApi.getPost(t, post)); p("comments", P8SuperApi.postComments(t, post))
        p("like", P8SuperApi.likePost(t, post)); p("fav", P8SuperApi.favoritePost(t, post)); p("favs", P8SuperApi.favoritePosts(t))
        p("addc", P8SuperApi.addPostComment(t, post, "nice")); p("roles", P8SuperApi.aiRoles(t))
        p("tasks", P8SuperApi.listAiTasks(t, 502)); p("mem", P8SuperApi.listMemory(t, 502)); p("toggle", P8SuperApi.toggleAiTask(t, 502, 1))
        p("mail", P8SuperApi.listMail(t)); p("markmail", P8SuperApi.markMailRead(t, emptyList())); p("notifs", P8SuperApi.getNotifications(t))
        p("markall", P8SuperApi.markAllNotificationsRead(t)); p("gov", P8SuperApi.governanceMine(t)); p("appeals", P8SuperApi.governanceAppeals(t))
        p("search", P8SuperApi.searchAll(t, "徒步")); p("searchm", P8SuperApi.searchMessages(t, "徒步")); p("ask", P8SuperApi.askRoomAi(t, 11, "集合时间?"))
        p("sum", P8SuperApi.aiSummaryRoom(t, 11)); p("inv", P8SuperApi.createInvite(t)); p("ginv", P8SuperApi.groupInvitations(t))
        p("gapps", P8SuperApi.myGroupApplications(t)); p("capps", P8SuperApi.myChannelApplications(t)); p("dm", P8SuperApi.openDm(t, 3))
        p("assist", P8SuperApi.openAssistantChat(t)); p("upload", P8SuperApi.uploadMedia(t, ByteArray(100), "a.png", "image/png"))
        p("cinv", P8SuperApi.createChannelInvite(t, 20, CreateInviteReq())); p("manifest", P8SuperApi.fetchUpdateManifest())
        p("invroom", P8SuperApi.inviteToRoom(t, 11, listOf(2)))
        p("ann", P8SuperApi.setRoomAnnouncement(t, 11, "hello")); p("call", P8SuperApi.startVoiceCall(t, 10, "AAAA"))
        p("logout", P8SuperApi.logout(t))
        srv.shutdown()
    }
}
