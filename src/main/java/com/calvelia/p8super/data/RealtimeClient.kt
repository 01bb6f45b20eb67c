/*
 * Keeps one authenticated WebSocket open for as long as the client wants to be online. Text frames
 * that parse as JSON objects go to onEvent, binary frames go to onBinary, and state changes go to
 * onConnected. start and stop set the shared wanted, token and ws fields. Failures and abnormal
 * closes pass through scheduleRetry, which reopens the socket after a delay on the supplied scope.
 * Each listener compares its own socket with ws, so callbacks from a replaced socket are dropped.
 */
package com.calvelia.p8super.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.TimeUnit

/**
 * P8Super 实时通道 WebSocket 客户端。
 *
 * 协议：
 * - 建连：GET /p8super2/ws，带 Authorization: Bearer <session_token>。
 * - 收包：服务端 → 客户端事件 {"type":"...",...}；"pong" 忽略，其余交给 onEvent。
 * - 断线：指数退避自动重连（1s→2s→…→30s 封顶）；收到服务端关闭码 4401 = 认证失效，不再重试。
 * - token 变化（换绑）=> 重建连接。
 */
class RealtimeClient(private val scope: CoroutineScope) {

    /** 收到的结构化事件（已解析为 JSON 对象）。 */
    var onEvent: ((JsonObject) -> Unit)? = null

    /** 认证失效（服务端关 4401），需重新登录。 */
    var onAuthLost: ((String) -> Unit)? = null

    /** 连接状态变化（true=已连上）。 */
    var onConnected: ((Boolean) -> Unit)? = null

    /** 服务端推来的二进制帧，原样交给回调。 */
    var onBinary: ((ByteArray) -> Unit)? = null

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)     // WS 长连不设读超时
        .pingInterval(30, TimeUnit.SECONDS)   // OkHttp 自带协议级 ping
        .build()

    private var ws: WebSocket? = null
    @Volatile private var token: String? = null
    @Volatile private var wanted = false        // 期望保持在线（start 置 true，stop 置 false）
    private var retryJob: Job? = null

    /** 登录成功后启动；同一 token 幂等（不重复建连）。 */
    fun start(newToken: String) {
        wanted = true
        // If the token is unchanged and a socket exists, the call does nothing.
        if (newToken != token) {
            token = newToken
            retryJob?.cancel()
            // The old token's socket is closed first; its callbacks are ignored from here on.
            runCatching { ws?.close(1000, "token changed") }
            ws = null
            // Attempt 0 makes the first failure schedule attempt 1, which waits one second.
            open(attempt = 0)
        } else if (ws == null) {
            retryJob?.cancel()
            open(attempt = 0)
        }
    }

    /** 登出/主动断开。 */
    fun stop() {
        wanted = false
        retryJob?.cancel()
        retryJob = null
        runCatching { ws?.close(1000, "bye") }
        ws = null
        // This fires even when no socket was connected.
        onConnected?.invoke(false)
    }

    /** 发二进制帧。返回是否已发出。 */
    fun sendBinary(data: ByteArray): Boolean {
        val s = ws ?: return false
        // Any exception becomes false, the same result as a rejected send.
        return runCatching { s.send(ByteString.of(*data)) }.getOrDefault(false)
    }

    private fun open(attempt: Int) {
        // A missing token, or a stop that has cleared wanted, makes open do nothing.
        val tk = token ?: return
        if (!wanted) return
        val req = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $tk")
            .header("User-Agent", "P8Super-Android")
            .build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            // A socket that opened starts its next backoff again at one second.
            private var tries = attempt

            override fun onOpen(webSocket: WebSocket, response: Response) {
                tries = 0
                Log.i(TAG, "WS 已连接")
                onConnected?.invoke(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON, or is not an object, is dropped.
                val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    ?: return
                // toString on a string primitive includes the quotes, so they are trimmed. A
                // missing type gives null, and the event is still delivered.
                val type = obj["type"]?.toString()?.trim('"')
                if (type == "pong") return          // 心跳回包忽略
                onEvent?.invoke(obj)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onBinary?.invoke(bytes.toByteArray())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== ws) return        // 已被替换或已 stop 的旧连接
                Log.w(TAG, "WS 断开: ${t.message}")
                onConnected?.invoke(false)
                ws = null
                // The attempt count passes into the next listener, so backoff keeps growing across
                // sockets that fail before opening.
                scheduleRetry(tries + 1)
            }

            // The server's close frame is answered here, so onClosed then runs with the server's code.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws) return        // 已被替换或已 stop 的旧连接
                Log.i(TAG, "WS 关闭 code=$code")
                onConnected?.invoke(false)
                ws = null
                // Code 1000 is a normal close and gets no retry. Every other code except 4401
                // reconnects.
                if (code == 4401) {                 // 认证失效，不重试
                    // Clearing wanted blocks any pending retry. A later start with the same token
                    // sets it again and reopens, because ws is null.
                    wanted = false
                    onAuthLost?.invoke("登录已失效，请重新扫码")
                } else if (code != 1000) {
                    scheduleRetry(tries + 1)
                }
            }
        })
    }

    private fun scheduleRetry(attempt: Int) {
        // Only one retry can be pending at a time. A second request made while it waits is
        // discarded.
        if (!wanted || retryJob?.isActive == true) return
        // Attempt 1 gives 1000 ms and attempt 3 gives 4000 ms. From attempt 6 the shift stops at
        // 5, giving 32000 ms, which is capped to 30000.
        val delay = (1000L * (1 shl (attempt - 1).coerceIn(0, 5))).coerceAtMost(30_000L)
        retryJob = scope.launch {
            kotlinx.coroutines.delay(delay)
            // Rechecked after the delay, because stop or start may have run in the meantime.
            if (wanted && ws == null) open(attempt)
        }
    }

    companion object {
        private const val TAG = "P8SuperWS"
        // https://host/p8super2 → wss://host/p8super2/ws；每次建连时按 P8SuperApi.base 重新计算
        val wsUrl: String get() = P8SuperApi.base.replace("https://", "wss://").replace("http://", "ws://") + "/ws"
    }
}
