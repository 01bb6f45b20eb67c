/*
 * Each call scenario has two ends: the app, driven by taps, and the peer, built in @Before from a
 * RealtimeClient socket and direct P8SuperApi calls, whose text events and binary frames are
 * queued for the test to take. The fake microphone, codecs, speaker listener and RECORD_AUDIO
 * grant must all be set before any call starts. Setup also waits until the hub lists account 2
 * online, so invites reach the peer. Steps that depend on time advance the main looper with
 * idleFor instead of sleeping, and @After removes every global shadow setting so it does not leak
 * into other tests.
 */
package com.calvelia.p8super.ui

import android.Manifest
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Looper
import com.calvelia.p8super.AppTestSupport
import com.calvelia.p8super.Ui
import com.calvelia.p8super.data.ApiResult
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.VoiceCallOut
import com.calvelia.p8super.data.VoiceCipher
import com.calvelia.p8super.data.VoiceCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import stub.obj
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Voice calls: the app is alice; bob is a second account driven through the data layer
 * (P8SuperApi, RealtimeClient, VoiceCrypto, VoiceCipher) against the same stand-in server.
 * The host gives a paced 1 kHz tone as microphone, a byte-copy codec in place of Opus and a silent
 * speaker whose writes are watched, since Robolectric has no audio hardware.
 */
class VoiceCallTest : AppTestSupport() {
    /**
     * Runs the peer's socket off the main looper; it is cancelled in stopPeer after the socket
     * stops.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Every text event the peer receives is queued here; next() takes from it.
     */
    private val events = LinkedBlockingQueue<JsonObject>()
    /**
     * The binary frames relayed to the peer, still encrypted.
     */
    private val frames = LinkedBlockingQueue<ByteArray>()
    /**
     * Set once any write to the speaker holds a nonzero byte; silence never sets it.
     */
    private val played = AtomicBoolean()
    private val bobKey = VoiceCrypto.generateKey()
    private lateinit var bobToken: String
    private lateinit var bobWs: RealtimeClient
    /**
     * Each write sleeps 20 ms, which paces the playback thread instead of letting it write at full
     * speed.
     */
    private val speakerOut = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        if (data.any { it != 0.toByte() }) played.set(true)
        Thread.sleep(20)
    }


    @Before
    fun hostAudioAndPeer() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read takes 20 ms and fills n samples. The sign flips every 24 samples, a
            // square wave of ±8000 with a 48-sample period. The index restarts at 0 on each read.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until n) a[off + i] = if (i / 24 % 2 == 0) 8000 else -8000
                return n
            }
        })
        // The "codec" copies input to output, so an encoded frame is raw PCM. That is why a
        // decrypted frame can be checked byte by byte.
        val copy = ShadowMediaCodec.CodecConfig.Codec { inp, out -> out.put(inp) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4096, 4096, copy))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4096, 4096, copy))
        ShadowAudioTrack.addAudioDataListener(speakerOut)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bobToken = tokenOf("bob")
        bobWs = RealtimeClient(scope).apply { onEvent = { events.add(it) }; onBinary = { frames.add(it) }; start(bobToken) }
        // The store is read under its own lock because the server's threads change it.
        assertTrue(Ui.waitUntil { synchronized(srv.store) { srv.store.hub.online(2) } })
    }

    @After
    fun stopPeer() {
        bobWs.stop()
        scope.cancel()
        ShadowAudioTrack.removeAudioDataListener(speakerOut)
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content

    /** Bob's next text event of [type] (the app's looper runs meanwhile). */
    private fun next(type: String): JsonObject {
        var ev: JsonObject? = null
        // Events are polled until one matches [type]. Events of other types taken off the queue on
        // the way are discarded.
        assertTrue("no $type", Ui.waitUntil { generateSequence { events.poll() }.firstOrNull { it.str("type") == type }?.also { ev = it } != null })
        return ev!!
    }

    /** A notice shows: a toast while a page or the call is open, else the home banner. */
    private fun notice(text: String) =
        assertTrue(text, Ui.waitUntil { ShadowToast.showedToast(text) || vm.notice.value == text || Ui.texts().any { text in it } })

    private fun state() = vm.voiceState.value.state

    /**
     * Opens Bob's DM from the rooms tab and starts a call. Returns the call object from the peer's
     * voice_invite, which carries call_id and the app's public key.
     */
    private fun callBobFromDm(): JsonObject {
        Ui.tap("房间")
        Ui.waitText("Bob")
        Ui.tap("Bob")
        Ui.waitText("通话")
        Ui.tap("通话")
        Ui.waitText("正在呼叫…")
        return next("voice_invite")["call"]!!.jsonObject
    }

    private fun bobCalls(): VoiceCallOut {
        // The peer calls in room 10 with his public key. The cast to Ok fails the test if the API
        // returns an error. The wait ensures the incoming-call UI is up before the test taps.
        val out = runBlocking { (P8SuperApi.startVoiceCall(bobToken, 10, bobKey.publicB64) as ApiResult.Ok).value }
        Ui.waitText("邀请你语音通话")
        return out
    }

    @Test
    fun callFromDmConnectsRelaysAudioBothWaysAndHangsUp() {
        login("alice")
        val call = callBobFromDm()
        val callId = call.str("call_id")
        // The peer answers, and the server hands back the app's public key from the invite as
        // peerPub.
        val acc = runBlocking { P8SuperApi.acceptVoiceCall(bobToken, callId, bobKey.publicB64) as ApiResult.Ok }
        assertEquals(call.str("pub"), acc.value.peerPub)
        Ui.waitText("端到端加密 · 不录音")
        // The boolean is false here, where the peer answers, and true in the next test, where the
        // peer calls.
        val bob = VoiceCipher(callId, false, VoiceCrypto.sharedSecret(bobKey.keyPair.private, call.str("pub")), 2)
        // Alice's microphone, relayed by call hash, decrypts with bob's side of the key.
        val heard = bob.decrypt(frames.poll(5, TimeUnit.SECONDS)!!)
        // With the copy codec a frame is 1920 bytes of PCM, 960 16-bit samples, and the tone makes
        // it nonzero.
        assertTrue(heard != null && heard.size == 1920 && heard.any { it != 0.toByte() })
        // Bob's frames are decrypted and played on alice's speaker.
        repeat(20) { assertTrue(bobWs.sendBinary(bob.encrypt(ByteArray(1920) { 0x11 })!!)) }
        // Twenty encrypted frames of 0x11 bytes go to the app. The app must decrypt them and write
        // them to the speaker, which sets played.
        assertTrue(Ui.waitUntil { played.get() })
        // Mute sends silence; speaker routes to the loudspeaker; the timer runs.
        Ui.tap("静音")
        Ui.waitText("取消静音")
        // Frames sent before the mute may still be queued with the tone, so this keeps polling
        // until a frame decrypts to all zeros.
        assertTrue(Ui.waitUntil { bob.decrypt(frames.poll(1, TimeUnit.SECONDS)!!)!!.all { it == 0.toByte() } })
        Ui.tap("免提")
        Ui.waitText("听筒")
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        // Advancing the main looper by 3 s lets the call timer tick. The label shown is
        // minutes:seconds with a leading "00:", which holds while sec stays under 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val sec = vm.voiceState.value.durationSec
        assertTrue(sec >= 3)
        Ui.waitText("00:%02d".format(sec))
        Ui.tap("挂断")
        // The app's hang-up reaches the peer as voice_end with reason "completed", and the app is
        // idle again.
        assertEquals("completed", next("voice_end").str("reason"))
        assertEquals(VoiceState.IDLE, state())
        assertTrue(Ui.waitUntil { Ui.texts().none { "挂断" in it } })
    }

    @Test
    fun incomingCallRejectedOrAcceptedBusyRejectsSecondInviteAndPeerHangsUp() {
        login("alice")
        bobCalls()
        Ui.tap("拒绝")
        // Rejecting the incoming call sends voice_end to the caller with reason "rejected".
        assertEquals("rejected", next("voice_end").str("reason"))
        assertTrue(Ui.waitUntil { state() == VoiceState.IDLE })
        val c = bobCalls()
        Ui.tap("接听")
        // Answering sends voice_accept to the peer with the same call_id and the app's public key.
        val acc = next("voice_accept")["call"]!!.jsonObject
        assertEquals(c.callId, acc.str("call_id"))
        assertTrue(Ui.waitUntil { state() == VoiceState.CONNECTED })
        val bob = VoiceCipher(c.callId, true, VoiceCrypto.sharedSecret(bobKey.keyPair.private, acc.str("pub")), 2)
        assertNotNull(bob.decrypt(frames.poll(5, TimeUnit.SECONDS)!!))
        // Busy: carol's invite is rejected at once and the call goes on.
        synchronized(srv.store) {
            srv.store.calls["call_carol"] = stub.VoiceCall("call_carol", 10, 3, 1, bobKey.publicB64)
            srv.store.hub.push(1, obj("type" to "voice_invite", "call" to obj("call_id" to "call_carol", "room_id" to 10,
                "from" to obj("account_id" to 3, "name" to "Carol"), "pub" to bobKey.publicB64)))
        }
        notice("通话中，已拒绝「Carol」的来电")
        assertTrue(Ui.waitUntil { synchronized(srv.store) { "call_carol" !in srv.store.calls } })
        assertEquals(VoiceState.CONNECTED, state())
        // The other side's hang-up ends the call here.
        runBlocking { P8SuperApi.hangupVoiceCall(bobToken, c.callId) }
        // The peer's hang-up reaches the app as an event, which shows the ended notice and returns
        // it to idle.
        notice("语音通话已结束")
        assertEquals(VoiceState.IDLE, state())
    }

    @Test
    fun droppedSocketEndsTheCall() {
        login("alice")
        bobCalls()
        Ui.tap("接听")
        assertTrue(Ui.waitUntil { state() == VoiceState.CONNECTED })
        // Closing every socket on the hub drops the app's connection. The app ends the call, and
        // the server drops all its calls.
        srv.store.hub.closeAll()
        notice("网络断开，语音通话已结束")
        assertEquals(VoiceState.IDLE, state())
        assertTrue(Ui.waitUntil { synchronized(srv.store) { srv.store.calls.isEmpty() } })
    }

    @Test
    fun unansweredCallsTimeOutOnBothSides() {
        login("alice")
        callBobFromDm()
        // After 30 s with no answer the caller gives up: the app shows "no answer", and the peer
        // gets voice_end with reason "cancelled".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        notice("对方无应答")
        assertEquals("cancelled", next("voice_end").str("reason"))
        assertEquals(VoiceState.IDLE, state())
        bobCalls()
        // An incoming invite left unanswered for 30 s expires on the app's side and reaches the
        // caller as "rejected".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        notice("未接听，语音邀请已过期")
        assertEquals("rejected", next("voice_end").str("reason"))
        assertEquals(VoiceState.IDLE, state())
    }
}
