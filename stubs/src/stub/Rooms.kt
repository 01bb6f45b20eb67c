// Stand-in for the app's server: rooms, members, roles, ownership, messages and search.
package stub

import java.time.Duration

fun StubServer.roomRoutes(r: Router) {
    val s = store

    r.add("GET", "/api/rooms") { c ->
        val mine = s.rooms.values.filter { it.type != "channel" && c.user.id in it.members }
            .sortedByDescending { it.msgs.lastOrNull()?.id ?: 0 }
        obj("rooms" to mine.map { s.roomJson(it, c.user.id) })
    }
    r.add("POST", "/api/rooms/dm") { c ->
        val me = c.user.id
        val other = c.int("account_id")?.takeIf { it in s.accounts } ?: fail(404, "account not found")
        if (other == me) fail(400, "cannot open a chat with yourself")
        if (s.blockedBetween(me, other)) fail(403, "blocked")
        val room = s.rooms.values.firstOrNull { it.type == "dm" && it.assistantOf == 0 && it.members.keys == setOf(me, other) }
            ?: Room(s.newId(), "dm", "").also { it.members[me] = "member"; it.members[other] = "member"; s.rooms[it.id] = it }
        s.roomJson(room, me)
    }
    r.add("POST", "/api/rooms/assistant") { c ->
        val me = c.user.id
        val room = s.rooms.values.firstOrNull { it.assistantOf == me } ?: run {
            val role = s.roles.values.firstOrNull { it.preset } ?: fail(404, "no assistant")
            Room(s.newId(), "dm", role.name).also {
                it.assistantOf = me; it.members[me] = "member"; it.ais += role.id; s.rooms[it.id] = it
            }
        }
        s.roomJson(room, me)
    }
    r.add("DELETE", "/api/rooms/{id}") { c ->
        val room = s.room(c.id())
        val me = c.user.id
        val allowed = if (room.type == "dm") me in room.members else room.ownerId == me
        if (!allowed) fail(403, "only the owner can delete this room")
        val ev = obj("type" to "room_deleted", "room_id" to room.id)
        (room.members.keys + room.subscribers).toSet().forEach { s.hub.push(it, ev) }
        s.rooms.remove(room.id)
        OK
    }
    r.add("POST", "/api/rooms/{id}/leave") { c ->
        val room = s.room(c.id())
        val me = c.user.id
        when {
            room.type == "dm" -> fail(400, "cannot leave a direct chat")
            room.type == "channel" && me in room.subscribers -> room.subscribers -= me
            me !in room.members -> fail(403, "not a member of this room")
            room.ownerId == me -> fail(403, "the owner must transfer ownership before leaving")
            else -> {
                room.members.remove(me)
                if (room.type == "group") systemMsg(room, "${s.nameOf(me)} 退出了群聊")
            }
        }
        OK
    }

    // ---- members, roles, announcement, ownership ----
    r.add("GET", "/api/rooms/{id}/members") { c -> obj("members" to s.membersJson(s.memberRoom(c.id(), c.user.id), c.user.id)) }
    r.add("POST", "/api/rooms/{id}/members") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.type != "group") fail(400, "only groups take new members")
        val me = c.user.id
        val invited = ArrayList<Int>()
        val skipped = ArrayList<Any>()
        for (id in c.ints("account_ids")) {
            val reason = when {
                id !in s.accounts -> "账号不存在"
                id in room.members -> "已在群中"
                s.rel(me, id) == null -> "不是你的好友"
                s.blockedBetween(me, id) -> "对方无法被邀请"
                s.groupInvites.any { it.roomId == room.id && it.inviteeId == id && it.state == "pending" } -> "已邀请，等待对方确认"
                else -> null
            }
            if (reason != null) { skipped += obj("account_id" to id, "reason" to reason); continue }
            val inv = GroupInvite(s.newId(), room.id, id, me, now().plus(Duration.ofDays(3)))
            s.groupInvites += inv
            invited += id
            s.hub.push(id, obj("type" to "group_invite", "invitation" to s.inviteJson(inv)))
            s.notify(id, "group_invite", "${s.nameOf(me)} 邀请你加入「${room.name}」", "").apply { roomId = room.id; roomType = "group" }
        }
        obj("members" to s.membersJson(room, me), "invited" to invited, "skipped" to skipped)
    }
    r.add("POST", "/api/rooms/{id}/ai") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.type != "group") fail(400, "AI roles join groups only")
        if (!s.isManager(room, c.user.id)) fail(403, "only the owner or an admin can add AI")
        val role = s.roles[c.int("ai_role_id")] ?: fail(404, "AI role not found")
        if (role.ownerId != c.user.id && role.visibility != "public") fail(403, "not your AI role")
        room.ais += role.id
        s.pushAll(room, obj("type" to "group_roles_changed", "room_id" to room.id))
        obj("members" to s.membersJson(room, c.user.id))
    }
    r.add("PUT", "/api/rooms/{id}/members/{acc}/role") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.ownerId != c.user.id) fail(403, "only the owner can change roles")
        val target = c.id("acc")
        val role = c.need("role").takeIf { it == "admin" || it == "member" } ?: fail(422, "invalid: role must be admin or member")
        if (target !in room.members) fail(404, "member not found")
        if (target == room.ownerId) fail(400, "the owner's role cannot change")
        room.members[target] = role
        s.pushAll(room, obj("type" to "group_roles_changed", "room_id" to room.id))
        s.groupMeta(room, c.user.id)
    }
    r.add("PUT", "/api/rooms/{id}/announcement") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (!s.isManager(room, c.user.id)) fail(403, "only the owner or an admin can edit the announcement")
        room.announcement = (c.str("announcement") ?: fail(422, "invalid: announcement required")).trim().takeIf { it.isNotEmpty() }
        room.announcementAt = iso()
        s.pushAll(room, obj("type" to "group_announcement", "room_id" to room.id, "announcement" to (room.announcement ?: ""),
            "announcement_updated_at" to room.announcementAt))
        s.groupMeta(room, c.user.id)
    }
    fun ownerChanged(room: Room, action: String): Any {
        s.pushAll(room, obj("type" to "group_owner_changed", "action" to action, "room_id" to room.id,
            "owner_id" to room.ownerId, "owner_name" to (if (room.ownerId == 0) "" else s.nameOf(room.ownerId))))
        return obj("ok" to true, "owner_id" to room.ownerId, "owner_name" to (if (room.ownerId == 0) "" else s.nameOf(room.ownerId)))
    }
    r.add("POST", "/api/rooms/{id}/owner/transfer") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.ownerId != c.user.id) fail(403, "only the owner can transfer ownership")
        val to = c.int("account_id")?.takeIf { it in room.members && it != c.user.id } ?: fail(404, "member not found")
        room.members[c.user.id] = "admin"; room.members[to] = "owner"; room.ownerId = to
        s.mail(to, "group", "你已成为「${room.name}」的群主", "${s.nameOf(c.user.id)} 把群主身份转让给了你。", room.id)
        ownerChanged(room, "transfer")
    }
    r.add("POST", "/api/rooms/{id}/owner/claim") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.ownerId != 0) fail(409, "this group already has an owner")
        room.members[c.user.id] = "owner"; room.ownerId = c.user.id
        ownerChanged(room, "claim")
    }
    r.add("POST", "/api/rooms/{id}/owner/relinquish") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.ownerId != c.user.id) fail(403, "only the owner can relinquish ownership")
        room.members[c.user.id] = "member"; room.ownerId = 0
        ownerChanged(room, "relinquish")
    }

    // ---- messages ----
    r.add("GET", "/api/rooms/{id}/messages") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        val after = c.q("after")?.toIntOrNull() ?: 0
        val limit = (c.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val page = room.msgs.filter { it.seq > after }.take(limit)
        obj("messages" to page.map { s.msgJson(it, c.user.id) }, "last_seq" to room.seq)
    }
    r.add("POST", "/api/rooms/{id}/messages") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        if (room.type == "channel") fail(400, "post to a channel through its posts")
        val me = c.user.id
        val other = room.members.keys.firstOrNull { it != me }
        if (room.type == "dm" && other != null && s.blockedBetween(me, other)) fail(403, "blocked")
        val media = c.body["media"] as? kotlinx.serialization.json.JsonObject
        val body = c.str("body")?.trim().orEmpty()
        if (body.isEmpty() && media == null) fail(422, "invalid: empty message")
        val mediaKind = (media?.get("kind") as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()
        val mime = (media?.get("mime") as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()
        val kind = c.str("kind") ?: when {
            media == null -> "text"
            mediaKind.isNotBlank() -> mediaKind
            mime.startsWith("image/") -> "image"
            mime.startsWith("audio/") -> "voice"
            else -> "file"
        }
        val replyTo = c.int("reply_to_id")?.also { id -> if (s.msgs[id]?.roomId != room.id) fail(404, "reply target not found") }
        val m = s.addMsg(room, "human", me, s.nameOf(me), kind, body)
        m.replyToId = replyTo
        m.mentions = c.ints("mentions")
        m.media = media
        room.reads[me] = m.seq
        s.pushMessage(room, m)
        for (id in m.mentions.filter { it in room.members && it != me }) {
            s.notify(id, "mention", "${s.nameOf(me)} 在「${room.name}」提到了你", body.take(60)).apply {
                roomId = room.id; messageId = m.id; roomType = room.type
            }
        }
        afterHumanMessage(room, m)
        s.msgJson(m, me)
    }
    r.add("POST", "/api/rooms/{id}/read") { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        val seq = c.int("seq") ?: fail(422, "invalid: seq required")
        room.reads[c.user.id] = maxOf(room.reads[c.user.id] ?: 0, seq.coerceAtMost(room.seq))
        OK
    }
    r.add("POST", "/api/messages/{id}/revoke") { c ->
        val m = s.msgs[c.id()] ?: fail(404, "message not found")
        val room = s.memberRoom(m.roomId, c.user.id)
        val mine = m.senderKind == "human" && m.senderId == c.user.id
        if (!mine && !s.isManager(room, c.user.id)) fail(403, "only the sender or a manager can revoke")
        if (m.revokedAt == null) m.revokedAt = iso()
        s.pushAll(room, obj("type" to "message_revoked", "room_id" to room.id, "message_id" to m.id))
        OK
    }
    r.add("POST", "/api/messages/{id}/forward") { c ->
        val src = s.msgs[c.id()]?.takeIf { it.revokedAt == null && !it.deleted } ?: fail(404, "message not found")
        val srcRoom = s.room(src.roomId)
        val me = c.user.id
        val canSee = if (srcRoom.type == "channel") s.canSeeChannel(srcRoom, me) else me in srcRoom.members
        if (!canSee) fail(403, "not a member of this room")
        val target = s.memberRoom(c.int("space_id") ?: fail(422, "invalid: space_id required"), me)
        if (target.type == "channel") fail(400, "cannot forward into a channel")
        val m = s.addMsg(target, "human", me, s.nameOf(me), if (src.kind == "post") "text" else src.kind, src.body)
        m.media = src.media
        m.forwardedFrom = if (srcRoom.type == "channel") srcRoom.name else src.senderName
        target.reads[me] = m.seq
        s.pushMessage(target, m)
        obj("ok" to true, "message" to s.msgJson(m, me))
    }

    // ---- search ----
    fun hits(c: Call): List<Any> {
        val q = c.q("q") ?: c.q("keyword") ?: fail(422, "invalid: q required")
        return s.rooms.values.filter { c.user.id in it.members && it.type != "channel" }.flatMap { room ->
            room.msgs.filter { it.revokedAt == null && it.body.contains(q, ignoreCase = true) }.map { m ->
                obj("message_id" to m.id, "room_id" to room.id, "room_name" to (s.peerOf(room, c.user.id)?.get("display_name") ?: room.name),
                    "room_type" to room.type, "sender_kind" to m.senderKind, "sender_name" to m.senderName, "body" to m.body,
                    "created_at" to m.createdAt, "seq" to m.seq)
            }
        }.reversed().take(50)
    }
    r.add("GET", "/api/search/messages") { c -> obj("hits" to hits(c), "keyword" to c.q("q")) }
    val searchAll: (Call) -> Any = { c ->
        val q = c.q("q") ?: c.q("keyword") ?: fail(422, "invalid: q required")
        val me = c.user.id
        val posts = s.rooms.values.filter { it.type == "channel" && s.canSeeChannel(it, me) }.flatMap { room ->
            room.msgs.filter { it.kind == "post" && !it.deleted && it.review == "approved" && it.body.contains(q, true) }.map {
                val at = it.body.indexOf(q, ignoreCase = true)
                obj("message_id" to it.id, "room_id" to room.id, "channel_name" to room.name, "title" to it.title,
                    "snippet" to it.body.substring(maxOf(0, at - 20)).take(80), "body" to it.body, "created_at" to it.createdAt,
                    "author_name" to it.senderName)
            }
        }
        val people = s.accounts.values.filter { it.id != me && (it.uid.contains(q, true) || it.displayName.contains(q, true)) }.map {
            obj("account_id" to it.id, "uid" to it.uid, "display_name" to it.displayName, "kind" to it.kind, "email" to it.email)
        }
        val spaces = s.rooms.values.filter {
            it.type != "dm" && it.name.contains(q, true) && (if (it.type == "channel") s.canSeeChannel(it, me) else me in it.members)
        }.map { obj("room_id" to it.id, "name" to it.name, "type" to it.type, "room_type" to it.type,
            "kind" to (if (it.type == "channel") it.kind else ""), "parent_name" to (it.parentId?.let { p -> s.rooms[p]?.name } ?: ""),
            "topic" to (it.topic ?: "")) }
        obj("keyword" to q, "messages" to hits(c), "posts" to posts, "people" to people, "spaces" to spaces)
    }
    r.add("GET", "/api/search", h = searchAll)
    r.add("GET", "/api/search/all", h = searchAll)
}

fun StubServer.systemMsg(room: Room, text: String) {
    val m = store.addMsg(room, "system", 0, "系统", "system", text)
    store.pushMessage(room, m)
}
