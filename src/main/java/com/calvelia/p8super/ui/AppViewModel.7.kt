package com.calvelia.p8super.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.audio.VoiceAudioEngine
import com.calvelia.p8super.data.CredStore
import com.calvelia.p8super.data.P8SuperApi
import com.calvelia.p8super.data.RealtimeClient
import com.calvelia.p8super.data.VoiceAcceptCall
import com.calvelia.p8super.data.VoiceCipher
import com.calvelia.p8super.data.VoiceCrypto
import com.calvelia.p8super.util.AppState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// ── ViewModel ───────────────────────────────────────────────────────────────
class AppViewModel : ViewModel() {
    lateinit var realtime: RealtimeClient
        private set

    private val _voice = MutableStateFlow(VoiceUiState())

    // ── 语音通话字段 ──────────────────────────────────────────────────────────
    private var voiceKeys: VoiceCrypto.LocalKey? = null
    private var voiceCipher: VoiceCipher? = null
    private var voiceEngine: VoiceAudioEngine? = null
    private var voiceIsCaller = false
    private var voiceTimeoutJob: Job? = null
    private var voiceDurationJob: Job? = null
    private var voiceTxFrames = 0

    /** voice_accept 帧先于 HTTP 响应到达时暂存。 */
    private var pendingVoiceAccept: VoiceAcceptCall? = null

    private val json = Json {
        // Unknown fields in voice frames are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // ── WS 帧处理（voice_*）────────────────────────────────────────────────────

    private fun onVoiceAccept(obj: JsonObject) {
        if (!voiceIsCaller) {
            Log.i("P8Voice", "忽略 voice_accept：当前不是主叫")
            return
        }
        val callObj = obj["call"] ?: return
        runCatching { json.decodeFromJsonElement(VoiceAcceptCall.serializer(), callObj) }
            .onSuccess { accept ->
                val st = _voice.value.state
                val curId = _voice.value.callId
                Log.i("P8Voice", "收到 voice_accept callId=${accept.callId} state=$st cur=$curId")
                when {
                    // A blank callId is accepted while ringing out, because the frame may not
                    // carry one.
                    st == VoiceState.OUTGOING &&
                        (accept.callId.isBlank() || accept.callId == curId) ->
                        handleVoiceAccept(accept)
                    // A call with a known id is already active, so a frame for a different call is
                    // dropped rather than stored.
                    st != VoiceState.IDLE && curId.isNotBlank() -> {
                        Log.i("P8Voice", "忽略 voice_accept：callId 不匹配（cur=$curId）")
                    }
                    else -> {
                        val prev = pendingVoiceAccept
                        // A blank-id frame never overwrites a stored one, but a frame with a
                        // callId always replaces whatever is stored.
                        if (prev == null || accept.callId.isNotBlank()) pendingVoiceAccept = accept
                        Log.i("P8Voice", "voice_accept 早于 HTTP 响应，已暂存 callId=${accept.callId}")
                    }
                }
            }
            .onFailure { e -> Log.w("P8Voice", "voice_accept 解码失败：${e.message}") }
    }

    /** 补处理早于 HTTP 响应到达并已暂存的 voice_accept 帧。 */
    private fun consumePendingVoiceAccept() {
        val accept = pendingVoiceAccept ?: return
        // The stored frame is cleared before the checks, so it is used at most once even when it
        // is discarded.
        pendingVoiceAccept = null
        val st = _voice.value.state
        val curId = _voice.value.callId
        if (!voiceIsCaller || st != VoiceState.OUTGOING) {
            Log.i("P8Voice", "丢弃暂存的 voice_accept：状态=$st")
            return
        }
        if (accept.callId.isNotBlank() && accept.callId != curId) {
            Log.i("P8Voice", "丢弃暂存的 voice_accept：callId 不匹配（pending=${accept.callId} cur=$curId）")
            return
        }
        Log.i("P8Voice", "消费早到的 voice_accept callId=${accept.callId}")
        handleVoiceAccept(accept)
    }

    private fun handleVoiceAccept(accept: VoiceAcceptCall) {
        // The timeout is cancelled first, so it cannot hang up a call that has been answered. If
        // the cipher fails, the state stays as it was.
        cancelVoiceTimeout()
        if (!buildVoiceCipher(accept.pub)) return
        _voice.update { it.copy(state = VoiceState.CONNECTED, peerName = accept.peer?.name ?: it.peerName) }
        Log.i("P8Voice", "通话已连接 callId=${_voice.value.callId}")
        startVoiceAudio()
    }

    fun rejectVoiceCall() {
        // Without a token this returns without ending the call locally, while hangup always ends
        // it.
        val tk = token() ?: return
        val callId = _voice.value.callId
        if (callId.isNotBlank()) viewModelScope.launch { runCatching { P8SuperApi.rejectVoiceCall(tk, callId) } }
        endVoiceLocally()
    }

    fun hangupVoiceCall() {
        val tk = token()
        val callId = _voice.value.callId
        if (tk != null && callId.isNotBlank()) {
            viewModelScope.launch { runCatching { P8SuperApi.hangupVoiceCall(tk, callId) } }
        }
        endVoiceLocally()
    }

    fun toggleVoiceMute() {
        val next = !_voice.value.muted
        // The UI state flips even if the engine call throws or no engine exists.
        _voice.update { it.copy(muted = next) }
        runCatching { voiceEngine?.setMuted(next) }
    }

    fun toggleVoiceSpeaker() {
        val next = !_voice.value.speaker
        _voice.update { it.copy(speaker = next) }
        runCatching { voiceEngine?.setSpeaker(next) }
    }

    fun dismissVoiceError() {
        endVoiceLocally()
    }

    // ── 语音内部实现 ──────────────────────────────────────────────────────────

    private fun buildVoiceCipher(peerPub: String): Boolean {
        // A missing local key fails without raising a voice error, unlike a blank peer key.
        val keys = voiceKeys ?: run { Log.w("P8Voice", "buildVoiceCipher: 本地密钥不存在"); return false }
        if (peerPub.isBlank()) {
            Log.w("P8Voice", "buildVoiceCipher: 对方公钥为空")
            voiceError("加密握手失败：对方公钥为空")
            return false
        }
        return runCatching {
            val shared = VoiceCrypto.sharedSecret(keys.keyPair.private, peerPub)
            // With no session the uid falls back to 0.
            val myId = (CredStore.session?.uid ?: 0).hashCode()
            // This uses the current callId and role, so both must be set before the peer key
            // arrives.
            voiceCipher = VoiceCipher(_voice.value.callId, voiceIsCaller, shared, myId)
            Log.i("P8Voice", "ECDH/HKDF 密钥已建立 role=${if (voiceIsCaller) "caller" else "callee"}")
        }.onFailure { e ->
            Log.w("P8Voice", "buildVoiceCipher 失败：${e.message ?: e.javaClass.simpleName}")
            voiceError("加密握手失败：${e.message ?: e.javaClass.simpleName}")
        }.isSuccess
    }

    private fun startVoiceAudio() {
        val cipher = voiceCipher ?: run { Log.w("P8Voice", "startVoiceAudio: cipher 不存在"); return }
        val ctx = AppState.appContext
        Log.i("P8Voice", "启动音频引擎…")
        val engine = VoiceAudioEngine(
            context = ctx,
            cipher = cipher,
            onSendFrame = { frame ->
                if (voiceTxFrames == 0) Log.i("P8Voice", "发送首个音频帧 len=${frame.size}")
                voiceTxFrames++
                if (voiceTxFrames % 100 == 0) Log.i("P8Voice", "已发送音频帧=$voiceTxFrames")
                realtime.sendBinary(frame)
            },
            onEngineError = { msg ->
                viewModelScope.launch { voiceError(msg) }
            },
            initialSpeaker = _voice.value.speaker,
        )
        voiceEngine = engine
        if (engine.start()) {
            Log.i("P8Voice", "音频引擎已启动，开始计时")
            startVoiceDuration()
        } else {
            Log.w("P8Voice", "音频引擎启动失败（Opus/麦克风不可用）")
            // If the engine fails to start it is dropped and the duration timer never starts.
            voiceEngine = null
        }
    }

    private fun startVoiceDuration() {
        voiceDurationJob?.cancel()
        // Any earlier timer is cancelled, so only one counter runs. It stops at the first tick
        // after the state leaves CONNECTED.
        voiceDurationJob = viewModelScope.launch {
            while (true) {
                delay(1000L)
                if (_voice.value.state != VoiceState.CONNECTED) return@launch
                _voice.update { it.copy(durationSec = it.durationSec + 1) }
            }
        }
    }

    private fun startVoiceTimeout() {
        cancelVoiceTimeout()
        voiceTimeoutJob = viewModelScope.launch {
            // After 30 s a call that is still ringing is ended. The caller hangs up and the callee
            // rejects.
            delay(30_000L)
            val st = _voice.value.state
            if (st != VoiceState.OUTGOING && st != VoiceState.INCOMING) return@launch
            val tk = token(); val callId = _voice.value.callId
            if (tk != null && callId.isNotBlank()) {
                runCatching {
                    if (st == VoiceState.OUTGOING) P8SuperApi.hangupVoiceCall(tk, callId)
                    else P8SuperApi.rejectVoiceCall(tk, callId)
                }
            }
            // The notice and local teardown happen even if the server call fails or no token
            // exists.
            postNotice(if (st == VoiceState.OUTGOING) "对方无应答" else "未接听，语音邀请已过期")
            endVoiceLocally()
        }
    }

    private fun cancelVoiceTimeout() { voiceTimeoutJob?.cancel(); voiceTimeoutJob = null }

}
