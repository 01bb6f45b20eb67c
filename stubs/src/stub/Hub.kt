// Stand-in for the app's server: the realtime WebSocket (/ws), event pushes and voice frame relay.
package stub

import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class Hub {
    /** Set by StubServer; frames are routed by its calls (under its lock). */
    lateinit var store: Store
    private val sockets = ConcurrentHashMap<Int, CopyOnWriteArraySet<WebSocket>>()

    fun online(acc: Int) = sockets[acc]?.isNotEmpty() == true

    fun push(acc: Int, ev: JsonObject) {
        val text = ev.toString()
        sockets[acc]?.forEach { it.send(text) }
    }

    /** The upgrade answer; an unknown token is accepted then closed with 4401 (auth lost). */
    fun upgrade(acc: Int?): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (acc == null) { webSocket.close(4401, "unauthorized"); return }
            sockets.getOrPut(acc) { CopyOnWriteArraySet() }.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.contains("\"ping\"")) webSocket.send(obj("type" to "pong").toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (acc != null) relay(acc, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(acc, webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(acc, webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(acc, webSocket)
    })

    private fun drop(acc: Int?, ws: WebSocket) { if (acc != null) sockets[acc]?.remove(ws) }

    /**
     * Voice frame: "P8V1", version, type, u16 header length, then the 8-byte call hash at offset 8
     * (first 8 bytes of SHA-256(call_id)). Sent on, unread, to the other party of that call.
     */
    private fun relay(from: Int, frame: ByteString) {
        if (frame.size < 16 || frame.substring(0, 4).utf8() != "P8V1") return
        val hash = frame.substring(8, 16).toByteArray().toList()
        val to = synchronized(store) {
            val c = store.calls.values.firstOrNull { it.hash == hash && it.calleePub != null } ?: return
            when (from) { c.callerId -> c.calleeId; c.calleeId -> c.callerId; else -> return }
        }
        sockets[to]?.forEach { it.send(frame) }
    }

    fun closeAll() {
        sockets.values.forEach { set -> set.forEach { runCatching { it.close(1001, "server shutdown") } } }
        sockets.clear()
    }
}
