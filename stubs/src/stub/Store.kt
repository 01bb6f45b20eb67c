// Stand-in for the app's server: state, seed loading, per-viewer JSON views and shared actions.
package stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.booleanOrNull
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64

val JSON = Json { ignoreUnknownKeys = true }

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.arr(k: String) = (this[k] as? JsonArray) ?: JsonArray(emptyList())
private fun JsonObject.ints(k: String) = arr(k).mapNotNull { (it as? JsonPrimitive)?.intOrNull }

class Store(seedJson: String, val hub: Hub) {
    /** Origin the current request came in on (its Host), so links work from an emulator too. */
    var origin = ""
    val accounts = LinkedHashMap<Int, Account>()
    val sessions = HashMap<String, Sess>()
    val loginTokens = HashMap<String, Int>()
    val rels = HashMap<Int, LinkedHashMap<Int, Rel>>()
    val friendInvites = HashMap<String, FriendInvite>()
    val rooms = LinkedHashMap<Int, Room>()
    val msgs = HashMap<Int, Msg>()
    val media = HashMap<String, Media>()
    val roles = LinkedHashMap<Int, AiRole>()
    val tasks = LinkedHashMap<Int, Task>()
    val mails = ArrayList<Mail>()
    val notifs = ArrayList<Notif>()
    val apps = ArrayList<Application>()
    val groupInvites = ArrayList<GroupInvite>()
    val chanInvites = HashMap<String, ChanInvite>()
    val ledger = ArrayList<Ledger>()
    val appeals = ArrayList<Appeal>()
    val calls = HashMap<String, VoiceCall>()
    val update: JsonObject
    val apk: ByteArray
    private var nextId = 1000
    private val rnd = SecureRandom()

    fun newId() = nextId++
    fun token(prefix: String = ""): String =
        prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { rnd.nextBytes(it) })

    init {
        val seed = JSON.parseToJsonElement(seedJson).jsonObject
        for (a in seed.arr("accounts").map { it.jsonObject }) {
            accounts[a.int("id")!!] = Account(a.int("id")!!, a.str("uid")!!, a.str("email") ?: "", a.str("display_name") ?: "").apply {
                channelQuota = a.int("channel_quota") ?: channelQuota
            }
        }
        for (f in seed.arr("friendships")) {
            val (x, y) = (f as JsonArray).map { (it as JsonPrimitive).intOrNull!! }
            befriend(x, y)
        }
        for (r in seed.arr("ai_roles").map { it.jsonObject }) {
            val role = AiRole(r.int("id")!!, r.int("owner") ?: 0, r.str("name_prefix")!!).apply {
                roleType = r.str("role_type") ?: roleType
                bio = r.str("bio")
                capabilities = r.arr("capabilities").mapNotNull { (it as JsonPrimitive).contentOrNull }
                preset = r.bool("preset")
                visibility = r.str("visibility") ?: visibility
            }
            roles[role.id] = role
            r.arr("memory").map { it.jsonObject }.forEach { role.memory += Memory(newId(), it.str("kind")!!, it.str("content")!!) }
            r.arr("tasks").map { it.jsonObject }.forEach {
                val t = Task(newId(), role.id, it.str("kind")!!, it.str("title")!!, it.str("schedule") ?: "")
                t.watchRoomId = it.int("watch_room")
                t.watchKeywords = it.arr("watch_keywords").mapNotNull { k -> (k as JsonPrimitive).contentOrNull }
                tasks[t.id] = t
            }
        }
        for (r in seed.arr("rooms").map { it.jsonObject }) {
            val room = Room(r.int("id")!!, r.str("type")!!, r.str("name") ?: "")
            rooms[room.id] = room
            room.topic = r.str("topic")
            room.kind = r.str("kind") ?: room.kind
            room.ownerId = r.int("owner") ?: 0
            r.ints("members").forEach { room.members[it] = "member" }
            if (room.ownerId != 0) room.members[room.ownerId] = "owner"
            r.ints("admins").forEach { room.members[it] = "admin" }
            r.ints("subscribers").forEach { room.subscribers += it }
            room.ais += r.ints("ai")
            r.str("announcement")?.let { room.announcement = it; room.announcementAt = iso() }
            for (m in r.arr("messages").map { it.jsonObject }) {
                val from = accounts[m.int("from")]!!
                addMsg(room, "human", from.id, nameOf(from.id), "text", m.str("body")!!)
                room.reads[from.id] = room.seq
            }
            for (p in r.arr("posts").map { it.jsonObject }) {
                val post = addPost(room, m = p.int("from")!!, body = p.str("body")!!)
                post.pinned = p.bool("pinned")
                post.likes += p.ints("likes")
                p.ints("favorites").forEach { post.favs[it] = iso() }
                p.arr("comments").map { it.jsonObject }.forEach {
                    post.comments += Comment(newId(), post.id, it.int("from")!!, it.str("body")!!, iso())
                }
            }
        }
        seed.arr("mail").map { it.jsonObject }.forEach {
            mails += Mail(newId(), it.int("to")!!, it.str("kind") ?: "system", it.str("title") ?: "", it.str("body") ?: "", it.int("room_id"))
        }
        seed.arr("notifications").map { it.jsonObject }.forEach {
            notify(it.int("to")!!, it.str("kind") ?: "", it.str("title") ?: "", it.str("body") ?: "").apply {
                roomId = it.int("room_id"); roomType = roomId?.let { id -> rooms[id]?.type } ?: ""
            }
        }
        seed.arr("ledger").map { it.jsonObject }.forEach {
            ledger += Ledger(newId(), it.int("account")!!, it.str("action")!!, it.str("subject_kind") ?: "", it.int("subject_id") ?: 0,
                it.str("verdict")!!, it.str("reason") ?: "").apply {
                it.int("appealable_days")?.let { d -> appealableUntil = iso(now().plus(Duration.ofDays(d.toLong()))) }
            }
        }
        update = seed["update"]?.jsonObject ?: JsonObject(emptyMap())
        apk = (update.str("apk_text") ?: "apk").toByteArray()
    }

    // ---- lookups and rules ----

    fun nameOf(accountId: Int): String = accounts[accountId]?.let { it.displayName.ifBlank { it.uid } } ?: "用户$accountId"
    fun rel(of: Int, friend: Int): Rel? = rels[of]?.get(friend)
    fun labelOf(viewer: Int, other: Int): String = rel(viewer, other)?.alias?.takeIf { it.isNotBlank() } ?: nameOf(other)
    fun befriend(x: Int, y: Int) {
        rels.getOrPut(x) { LinkedHashMap() }.getOrPut(y) { Rel() }
        rels.getOrPut(y) { LinkedHashMap() }.getOrPut(x) { Rel() }
    }

    fun room(id: Int): Room = rooms[id] ?: fail(404, "room not found")
    fun memberRoom(id: Int, me: Int): Room = room(id).also { if (me !in it.members) fail(403, "not a member of this room") }
    fun post(id: Int): Msg = msgs[id]?.takeIf { !it.deleted && rooms[it.roomId]?.type == "channel" } ?: fail(404, "post not found")
    fun isManager(r: Room, me: Int) = r.members[me] == "owner" || r.members[me] == "admin"
    /** public: anyone; friends: the owner's friends; group: its group's members; private / invite: members and invitees. */
    fun canSeeChannel(r: Room, me: Int) = me in r.members || me in r.subscribers || when (r.kind) {
        "public" -> true
        "friends" -> rel(r.ownerId, me) != null
        "group" -> rooms[r.parentId]?.members?.containsKey(me) == true
        else -> false
    }

    // ---- shared actions ----

    fun addMsg(room: Room, senderKind: String, senderId: Int, senderName: String, kind: String, body: String): Msg {
        room.seq++
        val m = Msg(newId(), room.id, room.seq, senderKind, senderId, senderName, kind, body, iso())
        room.msgs += m
        msgs[m.id] = m
        return m
    }

    /** A new channel post: first line is its title. */
    fun addPost(room: Room, m: Int, body: String): Msg =
        addMsg(room, "human", m, nameOf(m), "post", body).also { it.title = titleOf(body) }

    fun titleOf(body: String) = body.trim().lineSequence().first().trim().trimStart('#', ' ').take(40).ifBlank { "无标题" }

    /** Pushes a message to every member of its room, as each of them sees it. */
    fun pushMessage(room: Room, m: Msg) {
        for (acc in room.members.keys) hub.push(acc, obj("type" to "message", "room_id" to room.id, "message" to msgJson(m, acc)))
    }

    fun pushAll(room: Room, ev: JsonObject) { for (acc in room.members.keys) hub.push(acc, ev) }

    fun notify(to: Int, kind: String, title: String, body: String): Notif =
        Notif(newId(), to, kind, title, body).also { notifs += it }

    fun mail(to: Int, kind: String, title: String, body: String, roomId: Int? = null) {
        mails += Mail(newId(), to, kind, title, body, roomId)
    }

    // ---- per-viewer JSON ----

    fun accountJson(a: Account) = obj(
        "uid" to a.uid, "email" to a.email, "kind" to a.kind, "display_name" to a.displayName,
        "ai_role_quota" to a.aiRoleQuota, "channel_quota" to a.channelQuota,
        "channels_used" to rooms.values.count { it.type == "channel" && it.ownerId == a.id },
    )

    fun friendJson(viewer: Int, id: Int): JsonObject {
        val a = accounts[id]!!
        val r = rel(viewer, id)
        return obj("account_id" to a.id, "uid" to a.uid, "email" to a.email, "display_name" to a.displayName,
            "kind" to a.kind, "alias" to r?.alias, "blocked" to (r?.blocked ?: false), "starred" to false)
    }

    fun peerOf(r: Room, viewer: Int): JsonObject? {
        if (r.type != "dm") return null
        if (r.assistantOf != 0) {
            val role = roles[r.ais.first()]!!
            return obj("account_id" to 0, "uid" to "ai-${role.id}", "display_name" to role.name, "kind" to "ai")
        }
        val other = r.members.keys.firstOrNull { it != viewer } ?: viewer
        val a = accounts[other]!!
        return obj("account_id" to a.id, "uid" to a.uid, "display_name" to labelOf(viewer, other), "kind" to a.kind)
    }

    fun preview(m: Msg) = when {
        m.revokedAt != null -> "[已撤回]"
        m.body.isNotBlank() -> m.body
        m.media != null -> "[附件]"
        else -> ""
    }

    fun roomJson(r: Room, viewer: Int): JsonObject {
        val peer = peerOf(r, viewer)
        val last = r.msgs.lastOrNull { !it.deleted }
        val read = r.reads[viewer] ?: 0
        val unread = r.msgs.count { it.seq > read && it.revokedAt == null && !(it.senderKind == "human" && it.senderId == viewer) }
        return obj(
            "id" to r.id, "name" to (peer?.get("display_name") ?: r.name), "type" to r.type, "peer" to peer,
            "last_seq" to r.seq, "unread" to unread, "announcement" to r.announcement,
            "announcement_updated_at" to r.announcementAt, "last_body" to last?.let { preview(it) },
            "last_message" to last?.let { preview(it) }, "last_created_at" to last?.createdAt,
            "member_count" to r.members.size + r.ais.size, "my_role" to r.members[viewer], "owner_id" to r.ownerId,
            "kind" to (if (r.type == "channel") r.kind else null), "topic" to r.topic,
        )
    }

    fun msgJson(m: Msg, viewer: Int): JsonObject {
        val reply = m.replyToId?.let { msgs[it] }
        val revoked = m.revokedAt != null
        return obj(
            "id" to m.id, "seq" to m.seq, "sender_kind" to m.senderKind, "sender_id" to m.senderId,
            "sender_name" to (if (m.senderKind == "human") nameOf(m.senderId) else m.senderName), "kind" to m.kind, "body" to (if (revoked) "" else m.body),
            "reply_to_id" to m.replyToId, "mentions" to m.mentions, "created_at" to m.createdAt,
            "mine" to (m.senderKind == "human" && m.senderId == viewer), "media" to (if (revoked) null else m.media),
            "reply_to" to reply?.let { obj("message_id" to it.id, "sender_name" to it.senderName,
                "body" to (if (it.revokedAt != null) "" else it.body), "revoked" to (it.revokedAt != null)) },
            "forwarded_from" to m.forwardedFrom, "revoked" to revoked, "revoked_at" to m.revokedAt,
        )
    }

    fun membersJson(r: Room, viewer: Int): List<JsonObject> {
        val iManage = isManager(r, viewer)
        val humans = r.members.map { (id, role) ->
            val a = accounts[id]!!
            obj("member_kind" to "human", "account_id" to id, "name" to labelOf(viewer, id), "role" to role,
                "is_owner" to (role == "owner"), "is_me" to (id == viewer),
                "can_manage" to (iManage && id != viewer && role != "owner"), "uid" to a.uid, "email" to a.email)
        }
        val ais = r.ais.mapNotNull { roles[it] }.map {
            obj("member_kind" to "ai", "ai_role_id" to it.id, "name" to it.name, "role" to "member",
                "is_owner" to false, "is_me" to false, "can_manage" to iManage)
        }
        return humans + ais
    }

    fun groupMeta(r: Room, viewer: Int) = obj("ok" to true, "room" to roomJson(r, viewer), "members" to membersJson(r, viewer),
        "announcement" to r.announcement, "announcement_updated_at" to r.announcementAt)

    fun channelJson(r: Room, viewer: Int): JsonObject {
        val posts = r.msgs.filter { !it.deleted && it.kind == "post" }
        val owner = r.ownerId == viewer
        return obj(
            "room_id" to r.id, "name" to r.name, "topic" to r.topic, "post_count" to posts.count { it.review == "approved" },
            "last_post_at" to posts.lastOrNull()?.createdAt, "kind" to r.kind, "mine" to owner,
            "manager" to nameOf(r.ownerId), "can_post" to isManager(r, viewer), "parent_space_id" to r.parentId,
            "parent_name" to (r.parentId?.let { rooms[it]?.name } ?: ""), "can_delete" to owner,
            "can_leave" to (!owner && viewer in r.subscribers), "can_invite" to isManager(r, viewer),
            "subscribed" to (viewer in r.subscribers), "pinned" to (viewer in r.pinnedBy),
        )
    }

    fun liveComments(m: Msg) = m.comments.filter { !it.deleted }

    fun postBrief(m: Msg, viewer: Int): JsonObject {
        val r = rooms[m.roomId]!!
        return obj(
            "message_id" to m.id, "seq" to m.seq, "title" to m.title, "created_at" to m.createdAt, "pinned" to m.pinned,
            "review_status" to m.review, "author_id" to m.senderId, "author_name" to m.senderName,
            "can_manage" to (m.senderId == viewer || isManager(r, viewer)), "like_count" to m.likes.size,
            "favorite_count" to m.favs.size, "comment_count" to liveComments(m).size, "liked" to (viewer in m.likes),
            "favorited" to (viewer in m.favs), "can_pin" to isManager(r, viewer),
            "summary" to m.body.lines().drop(1).joinToString(" ").trim().take(80),
        )
    }

    fun postFull(m: Msg, viewer: Int): JsonObject {
        val extra = obj("room_id" to m.roomId, "channel_name" to rooms[m.roomId]!!.name, "body" to m.body,
            "text" to m.body, "mine" to (m.senderId == viewer))
        return JsonObject(postBrief(m, viewer) + extra)
    }

    fun commentJson(c: Comment, viewer: Int): JsonObject {
        val post = msgs[c.postId]!!
        val r = rooms[post.roomId]!!
        return obj("id" to c.id, "post_id" to c.postId, "message_id" to c.postId, "author_id" to c.authorId,
            "author_name" to nameOf(c.authorId), "body" to (if (c.deleted) "" else c.body), "created_at" to c.createdAt,
            "deleted" to c.deleted, "mine" to (c.authorId == viewer),
            "can_delete" to (c.authorId == viewer || isManager(r, viewer)))
    }

    fun roleJson(r: AiRole) = obj("id" to r.id, "name" to r.name, "name_prefix" to r.namePrefix, "name_suffix" to r.nameSuffix,
        "role_type" to r.roleType, "bio" to r.bio, "capabilities" to r.capabilities, "is_preset" to r.preset,
        "visibility" to r.visibility)

    fun taskJson(t: Task): JsonObject {
        val label = when (t.kind) { "watch" -> "盯群"; "digest" -> "汇总"; "remind" -> "提醒"; else -> t.kind }
        return obj("id" to t.id, "role_id" to t.roleId, "kind" to t.kind, "kind_label" to label, "schedule" to t.schedule,
            "enabled" to t.enabled, "title" to t.title, "watch_keywords" to t.watchKeywords,
            "watch_room_name" to (t.watchRoomId?.let { rooms[it]?.name } ?: ""),
            "next_run_at" to (if (t.enabled && t.kind != "watch") iso(now().plus(Duration.ofDays(1))) else null),
            "run_count" to t.runCount, "last_result" to t.lastResult, "last_run_at" to t.lastRunAt)
    }

    fun appJson(a: Application) = obj("id" to a.id, "title" to a.title, "purpose" to a.purpose, "kind" to a.kind,
        "status" to a.status, "ai_reason" to a.aiReason, "reason" to a.aiReason, "room_id" to a.roomId, "target_room_id" to a.targetRoomId,
        "created_at" to a.createdAt, "decided_at" to a.decidedAt)

    fun inviteJson(g: GroupInvite) = obj("id" to g.id, "room_id" to g.roomId, "group_name" to (rooms[g.roomId]?.name ?: ""),
        "inviter" to nameOf(g.inviterId), "expires_at" to iso(g.expiresAt))
}
