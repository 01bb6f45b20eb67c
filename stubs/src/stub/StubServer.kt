// Stand-in for the app's server: REST + WebSocket on one MockWebServer port, state in memory.
package stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Finds stubs/seed.json from the working dir (the project root under Maven) or its parent. */
fun defaultSeed(): String = listOf("stubs/seed.json", "../stubs/seed.json", "main/stubs/seed.json")
    .map { File(it) }.firstOrNull { it.isFile }?.readText()
    ?: error("stubs/seed.json not found from ${File(".").absolutePath}")

class StubServer(seedJson: String = defaultSeed()) {
    private val hub = Hub()
    val store = Store(seedJson, hub).also { hub.store = it }
    private val server = MockWebServer()
    private val router = Router()
    /** Voice call timeouts. */
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }
    lateinit var baseUrl: String
        private set

    init {
        accountRoutes(router)
        roomRoutes(router)
        communityRoutes(router)
        aiRoutes(router)
        inboxRoutes(router)
        miscRoutes(router)
    }

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
    }

    /** A fresh one-time login token for the seeded account [uid]. */
    fun mintLoginToken(uid: String): String = synchronized(store) {
        val acc = store.accounts.values.firstOrNull { it.uid == uid } ?: error("no seeded account $uid")
        store.token().also { store.loginTokens[it] = acc.id }
    }

    fun loginLink(uid: String) = "$baseUrl/login?t=${mintLoginToken(uid)}"

    fun shutdown() {
        timer.shutdownNow()
        hub.closeAll()
        server.shutdown()
    }

    fun later(seconds: Long, block: () -> Unit) {
        timer.schedule({ synchronized(store) { block() } }, seconds, TimeUnit.SECONDS)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        server.takeRequest(0, TimeUnit.MILLISECONDS)   // MockWebServer keeps every request: drop one per request
        val url = req.requestUrl!!
        val bearer = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val sess = synchronized(store) { bearer?.let { store.sessions[it] } }
        if (url.encodedPath == "/ws") return hub.upgrade(sess?.accountId)
        val r = try {
            synchronized(store) {
                val m = router.find(req.method ?: "GET", url.encodedPath) ?: fail(404, "not found")
                if (m.auth && sess == null) fail(401, "unauthorized")
                sess?.lastSeen = iso()
                store.origin = req.getHeader("Host")?.let { "http://$it" } ?: baseUrl
                val query = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
                val call = Call(req.method ?: "GET", m.params, query, req.body.readByteArray(),
                    req.getHeader("Content-Type"), sess?.let { store.accounts[it.accountId] }, sess)
                when (val out = m.h(call)) {
                    is Resp -> out
                    is kotlinx.serialization.json.JsonElement -> jsonResp(out)
                    else -> jsonResp(OK)
                }
            }
        } catch (e: ApiError) {
            jsonResp(obj("error" to (e.message ?: ""), "code" to e.code), e.code)
        } catch (e: Exception) {
            jsonResp(obj("error" to (e.toString()), "code" to 500), 500)
        }
        return MockResponse().setResponseCode(r.code).setHeader("Content-Type", r.type).setBody(Buffer().write(r.body))
    }
}
