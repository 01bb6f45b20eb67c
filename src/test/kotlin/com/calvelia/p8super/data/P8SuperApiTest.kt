/*
 * Runs P8SuperApi calls against a local MockWebServer whose address is put in the p8super.base
 * system property before each test and removed after, so the client's base URL comes from that
 * setting. Each test queues canned responses with respond, makes the calls, then reads the
 * recorded requests back in the order they were sent and checks their method, path or header.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class P8SuperApiTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        System.setProperty("p8super.base", server.url("/").toString().trimEnd('/'))
    }

    @After fun tearDown() {
        // The property is cleared so that no later test in the same JVM sees this server's address
        // once it has shut down.
        System.clearProperty("p8super.base")
        server.shutdown()
    }

    /**
     * MockWebServer hands out queued responses first in, first out, one per request, so each
     * respond must come before the call it answers.
     */
    private fun respond(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun callsReachTheServerNamedByTheSettingAndDecode() = runBlocking {
        // "extra" is not a room field, so this decode passing shows that unknown keys are ignored.
        respond(200, """{"rooms":[{"id":7,"name":"dev","type":"group","last_seq":3,"extra":1}]}""")
        val r = P8SuperApi.listRooms("tk")
        assertEquals(7, (r as ApiResult.Ok).value.rooms.single().id)
        val req = server.takeRequest()
        assertEquals("GET", req.method)
        assertEquals("/api/rooms", req.path)
        assertEquals("Bearer tk", req.getHeader("Authorization"))
        // The realtime socket and update URLs derive from the same base.
        val base = P8SuperApi.base
        assertTrue(base.startsWith("http://") && base.endsWith(":${server.port}"))
        assertEquals(base.replace("http://", "ws://") + "/ws", RealtimeClient.wsUrl)
        assertEquals("$base/p8.apk", UpdateManifestOut(file = "p8.apk").apkUrl)
    }

    @Test fun failuresCarryStatusAndServerText() = runBlocking {
        // 401 is a sign-out signal by default, and a plain error when the caller opts out (login).
        respond(401, """{"error":"bad token","code":401}""")
        assertTrue(P8SuperApi.me("tk") is ApiResult.Unauthorized)
        respond(401, """{"error":"invalid login token","code":401}""")
        val login = P8SuperApi.login("x".repeat(16), "dev", "phone")
        // A failed call's message puts the HTTP status first, then the server's error text after a
        // colon.
        assertEquals("请求失败（HTTP 401）：invalid login token", (login as ApiResult.Err).message)
        // 404 / 405 keep their code in the text, which the Alt fallbacks look for.
        respond(404, """{"error":"not found","code":404}""")
        val ask = P8SuperApi.askRoomAi("tk", 3, "q?")
        assertTrue((ask as ApiResult.Err).message.contains("404"))
        respond(405, "")
        val mark = P8SuperApi.markAllNotificationsRead("tk")
        // With an empty body there is no server text, so the message stops after the status.
        assertEquals("请求失败（HTTP 405）", (mark as ApiResult.Err).message)
        respond(200, """{"ok":true}""")
        assertTrue(P8SuperApi.markAllNotificationsReadAlt("tk") is ApiResult.Ok)
        // The first two recorded requests are the two 401 calls, me and login.
        server.takeRequest(); server.takeRequest()
        assertEquals("/api/rooms/3/ai/ask", server.takeRequest().path)
        assertEquals("/api/notifications/read", server.takeRequest().path)
        assertEquals("/api/notifications/read-all", server.takeRequest().path)
    }

    @Test fun blankSuccessBodyIsAnErrorUnlessNoBodyIsExpected() = runBlocking {
        respond(200, "")
        // A 200 with an empty body is an error for me, which expects a body; removeFriend accepts
        // a 204 with no body.
        assertEquals(ApiResult.Err("服务器返回空响应"), P8SuperApi.me("tk"))
        respond(204, "")
        assertEquals(ApiResult.Ok(Unit), P8SuperApi.removeFriend("tk", 5))
        // This skips the me request, so the next one is removeFriend's.
        server.takeRequest()
        assertEquals("DELETE", server.takeRequest().method)
    }
}
