// Stand-in for the app's server: voice calls, media, update manifest + APK, health, dev log-in links.
package stub

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.security.MessageDigest

private const val RING_SECONDS = 45L
private const val MAX_UPLOAD = 10 * 1024 * 1024

fun StubServer.miscRoutes(r: Router) {
    val s = store

    // ---- voice calls: signalling here, audio frames relayed by Hub ----
    fun peer(id: Int) = obj("account_id" to id, "name" to s.nameOf(id), "kind" to (s.accounts[id]?.kind ?: "human"))
    fun end(call: VoiceCall, to: Int, reason: String) {
        s.calls.remove(call.id)
        s.hub.push(to, obj("type" to "voice_end", "call_id" to call.id, "reason" to reason))
    }
    r.add("POST", "/api/voice/calls") { c ->
        val me = c.user.id
        val room = s.memberRoom(c.int("room_id") ?: fail(422, "invalid: room_id required"), me)
        val pub = c.need("pub")
        val callee = room.members.keys.firstOrNull { it != me }
        if (room.type != "dm" || room.assistantOf != 0 || callee == null) fail(400, "voice calls work in direct chats only")
        if (s.blockedBetween(me, callee)) fail(403, "blocked")
        if (s.calls.values.any { me in setOf(it.callerId, it.calleeId) || callee in setOf(it.callerId, it.calleeId) }) fail(409, "busy")
        val call = VoiceCall("call_" + s.token(), room.id, me, callee, pub)
        s.calls[call.id] = call
        s.hub.push(callee, obj("type" to "voice_invite", "call" to obj("call_id" to call.id, "room_id" to room.id, "from" to peer(me), "pub" to pub)))
        later(RING_SECONDS) {
            if (s.calls[call.id] === call && call.calleePub == null) { end(call, me, "timeout"); end(call, callee, "timeout") }
        }
        obj("ok" to true, "call_id" to call.id, "room_id" to room.id, "peer" to peer(callee))
    }
    fun call(c: Call): VoiceCall = s.calls[c.params["id"]]?.takeIf { c.user.id == it.callerId || c.user.id == it.calleeId }
        ?: fail(404, "call not found or ended")
    r.add("POST", "/api/voice/calls/{id}/accept") { c ->
        val call = call(c)
        if (c.user.id != call.calleeId || call.calleePub != null) fail(409, "call cannot be accepted")
        call.calleePub = c.need("pub")
        s.hub.push(call.callerId, obj("type" to "voice_accept", "call" to obj("call_id" to call.id, "room_id" to call.roomId,
            "pub" to call.calleePub, "peer" to peer(call.calleeId))))
        obj("ok" to true, "call_id" to call.id, "room_id" to call.roomId, "peer" to peer(call.callerId), "peer_pub" to call.callerPub)
    }
    r.add("POST", "/api/voice/calls/{id}/reject") { c ->
        val call = call(c)
        if (c.user.id != call.calleeId || call.calleePub != null) fail(409, "call cannot be rejected")
        end(call, call.callerId, "rejected")
        OK
    }
    r.add("POST", "/api/voice/calls/{id}/hangup") { c ->
        val call = call(c)
        val other = if (c.user.id == call.callerId) call.calleeId else call.callerId
        end(call, other, if (call.calleePub == null) "cancelled" else "completed")
        OK
    }

    // ---- media: multipart field "file", served back at <base>/media/<file> ----
    r.add("POST", "/api/v1/media") { c ->
        val boundary = c.contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "multipart body required")
        if (c.raw.size > MAX_UPLOAD + 4096) fail(413, "file too large (max 10 MB)")
        var media: Media? = null
        MultipartReader(Buffer().write(c.raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disp = part.headers["Content-Disposition"].orEmpty()
                if (!disp.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)?.ifBlank { null } ?: "file"
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                val bytes = part.body.readByteArray()
                val kind = when {
                    mime.startsWith("image/") -> "image"; mime.startsWith("audio/") -> "voice"
                    mime.startsWith("video/") -> "video"; else -> "file"
                }
                val id = s.newId()
                media = Media(id, "$id-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_"), name, mime, kind, bytes)
            }
        }
        val m = media ?: fail(422, "invalid: file part required")
        s.media[m.file] = m
        val out = obj("id" to m.id, "url" to "${s.origin}/media/${m.file}", "name" to m.name, "size" to m.bytes.size,
            "mime" to m.mime, "kind" to m.kind)
        kotlinx.serialization.json.JsonObject(out + obj("ok" to true, "media" to out))
    }
    r.add("GET", "/media/{file}", auth = false) { c ->
        val m = s.media[c.params["file"]] ?: fail(404, "not found")
        Resp(200, m.bytes, m.mime)
    }

    // ---- update manifest, APK, health ----
    val apkName = "p8super-${s.update["version"]?.let { (it as kotlinx.serialization.json.JsonPrimitive).content } ?: "latest"}.apk"
    val released = iso()
    r.add("GET", "/version.json", auth = false) {
        val sha = MessageDigest.getInstance("SHA-256").digest(s.apk).joinToString("") { "%02x".format(it) }
        kotlinx.serialization.json.JsonObject(s.update - "apk_text" + obj("file" to apkName, "versioned_file" to apkName,
            "sha256" to sha, "size" to s.apk.size, "released_at" to released, "source" to s.origin))
    }
    r.add("GET", "/healthz", auth = false) { obj("ok" to true, "version" to "stub-1") }
    r.add("GET", "/dev/login-link", auth = false) { c ->
        val uid = c.q("uid") ?: fail(422, "invalid: uid required")
        if (s.accounts.values.none { it.uid == uid }) fail(404, "no seeded account $uid")
        val t = mintLoginToken(uid)
        obj("uid" to uid, "token" to t, "link" to "${s.origin}/login?t=$t")
    }
    // the page a user would scan or copy the link from
    r.add("GET", "/login", auth = false) { c ->
        val t = c.q("t") ?: fail(404, "not found")
        Resp(200, "<html><body><p>P8Super login (stand-in server)</p><p>${s.origin}/login?t=$t</p></body></html>".toByteArray(),
            "text/html; charset=utf-8")
    }
    r.add("GET", "/{file}", auth = false) { c ->
        if (c.params["file"] != apkName && c.params["file"] != "p8-latest.apk") fail(404, "not found")
        Resp(200, s.apk, "application/vnd.android.package-archive")
    }
}
