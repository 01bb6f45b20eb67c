// Stand-in for the app's server: the in-memory records it keeps.
package stub

import kotlinx.serialization.json.JsonObject
import java.time.Instant

class Account(val id: Int, val uid: String, var email: String, var displayName: String, val kind: String = "human") {
    var aiRoleQuota = 4
    var channelQuota = 2
}

class Sess(val id: Int, val token: String, val accountId: Int, val deviceId: String, val deviceName: String?) {
    var lastSeen: String = iso()
}

/** One side of a friendship: how [Account] sees its friend. */
class Rel(var alias: String? = null, var blocked: Boolean = false)

class FriendInvite(val id: Int, val token: String, val ownerId: Int, val expiresAt: Instant)

class Room(val id: Int, val type: String, var name: String) {
    var topic: String? = null
    var kind = "public"                              // channel kind
    var ownerId = 0
    var parentId: Int? = null                        // group channel: its group
    var assistantOf = 0                              // assistant dm: the account it serves
    val members = LinkedHashMap<Int, String>()       // account id -> owner / admin / member
    val ais = LinkedHashSet<Int>()                   // AI role ids in the room
    val subscribers = LinkedHashSet<Int>()
    val pinnedBy = HashSet<Int>()
    var announcement: String? = null
    var announcementAt: String? = null
    val msgs = ArrayList<Msg>()
    var seq = 0
    val reads = HashMap<Int, Int>()
    val createdAt = iso()
}

class Msg(
    val id: Int, val roomId: Int, val seq: Int, val senderKind: String, val senderId: Int,
    val senderName: String, val kind: String, var body: String, val createdAt: String,
) {
    var replyToId: Int? = null
    var mentions: List<Int> = emptyList()
    var media: JsonObject? = null
    var forwardedFrom: String? = null
    var revokedAt: String? = null
    // channel posts
    var title = ""
    var review = "approved"
    var pinned = false
    var deleted = false
    val likes = LinkedHashSet<Int>()
    val favs = LinkedHashMap<Int, String>()          // account id -> favorited at
    val comments = ArrayList<Comment>()
    val reports = ArrayList<Pair<Int, String>>()
}

class Comment(val id: Int, val postId: Int, val authorId: Int, val body: String, val createdAt: String) {
    var deleted = false
}

class Media(val id: Int, val file: String, val name: String, val mime: String, val kind: String, val bytes: ByteArray)

class AiRole(val id: Int, val ownerId: Int, var namePrefix: String) {
    var nameSuffix = "·助理"
    var roleType = "participant"
    var bio: String? = null
    var capabilities: List<String> = emptyList()
    var preset = false
    var visibility = "private"
    val memory = ArrayList<Memory>()
    val name get() = namePrefix + nameSuffix
}

class Memory(val id: Int, val kind: String, val content: String) {
    var confidence = 0.6f
    var verified = false
    var hits = 0
    var updatedAt = iso()
}

class Task(val id: Int, val roleId: Int, val kind: String, val title: String, val schedule: String) {
    var enabled = true
    var watchKeywords: List<String> = emptyList()
    var watchRoomId: Int? = null
    var runCount = 0
    var lastResult: String? = null
    var lastRunAt: String? = null
}

class Mail(val id: Int, val to: Int, val kind: String, val title: String, val body: String, val roomId: Int?) {
    var read = false
    val createdAt = iso()
}

class Notif(val id: Int, val to: Int, val kind: String, val title: String, val body: String) {
    var roomId: Int? = null
    var messageId: Int? = null
    var postId: Int? = null
    var roomType = ""
    var read = false
    val createdAt = iso()
}

/** A group or channel application; [group] tells which. */
class Application(val id: Int, val accountId: Int, val group: Boolean, val title: String, val purpose: String, val kind: String) {
    var targetRoomId: Int? = null
    var status = "pending"
    var aiReason: String? = null
    var roomId: Int? = null
    val createdAt = iso()
    var decidedAt: String? = null
}

class GroupInvite(val id: Int, val roomId: Int, val inviteeId: Int, val inviterId: Int, val expiresAt: Instant) {
    var state = "pending"
}

class ChanInvite(val id: Int, val roomId: Int, val token: String, val audience: String, val maxUses: Int, val expiresAt: Instant) {
    var audienceAccountId: Int? = null
    var audienceRoomId: Int? = null
    var used = 0
}

class Ledger(val id: Int, val accountId: Int, val action: String, val subjectKind: String, val subjectId: Int, val verdict: String, val reason: String) {
    val createdAt = iso()
    var appealableUntil: String? = null
    var appealStatus: String? = null
}

class Appeal(val id: Int, val accountId: Int, val ledger: Ledger, val statement: String) {
    var status = "pending"
    var outcome: String? = null
    val createdAt = iso()
    var decidedAt: String? = null
}

class VoiceCall(val id: String, val roomId: Int, val callerId: Int, val calleeId: Int, val callerPub: String) {
    var calleePub: String? = null
    val hash: List<Byte> = java.security.MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).copyOf(8).toList()
}
