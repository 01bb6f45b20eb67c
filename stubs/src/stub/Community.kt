// Stand-in for the app's server: channels, subscriptions, posts, reactions, comments and channel invites.
package stub

import java.time.Duration

private const val PAGE = 20

fun StubServer.communityRoutes(r: Router) {
    val s = store

    fun channel(c: Call): Room = s.room(c.id()).takeIf { it.type == "channel" } ?: fail(404, "channel not found")
    fun visible(c: Call): Room = channel(c).also { if (!s.canSeeChannel(it, c.user.id)) fail(403, "invite required") }

    r.add("GET", "/api/channels") { c ->
        val me = c.user.id
        val list = s.rooms.values.filter { it.type == "channel" && s.canSeeChannel(it, me) }
            .sortedWith(compareByDescending<Room> { me in it.pinnedBy }.thenByDescending { it.msgs.lastOrNull()?.id ?: 0 })
        obj("channels" to list.map { s.channelJson(it, me) })
    }
    r.add("GET", "/api/channels/subscriptions") { c ->
        val list = s.rooms.values.filter { it.type == "channel" && c.user.id in it.subscribers }
        obj("channels" to list.map { s.channelJson(it, c.user.id) }, "channel_ids" to list.map { it.id })
    }
    r.add("POST", "/api/channels/{id}/subscribe") { c ->
        val room = visible(c)
        val me = c.user.id
        if (me in room.members) fail(400, "managers are always subscribed")
        if (!room.subscribers.remove(me)) room.subscribers += me
        obj("ok" to true, "subscribed" to (me in room.subscribers))
    }
    r.add("PUT", "/api/channels/{id}/pin") { c ->
        val room = visible(c)
        val pinned = c.bool("pinned") ?: fail(422, "invalid: pinned required")
        if (pinned) room.pinnedBy += c.user.id else room.pinnedBy -= c.user.id
        obj("ok" to true, "pinned" to pinned)
    }

    // ---- posts ----
    r.add("GET", "/api/channels/{id}/posts") { c ->
        val room = visible(c)
        val me = c.user.id
        val before = (c.q("before") ?: c.q("cursor"))?.toIntOrNull() ?: Int.MAX_VALUE
        val all = room.msgs.filter { it.kind == "post" && !it.deleted && (it.review == "approved" || it.senderId == me || s.isManager(room, me)) }
            .sortedByDescending { it.id }
        // pinned posts lead the first page; pages go back by message id
        val rest = all.filter { !it.pinned && it.id < before }
        val page = (if (before == Int.MAX_VALUE) all.filter { it.pinned } else emptyList()) + rest.take(PAGE)
        val more = rest.size > PAGE
        obj("room_id" to room.id, "channel_name" to room.name, "posts" to page.map { s.postBrief(it, me) },
            "next_cursor" to (if (more) rest[PAGE - 1].id else null), "has_more" to more)
    }
    r.add("POST", "/api/channels/{id}/posts") { c ->
        val room = channel(c)
        if (!s.isManager(room, c.user.id)) fail(403, "only the channel's managers can post")
        val p = s.addPost(room, c.user.id, c.need("body"))
        for (sub in room.subscribers) s.notify(sub, "channel_post", "「${room.name}」有新文章", p.title).apply {
            roomId = room.id; postId = p.id; messageId = p.id; roomType = "channel"
        }
        obj("ok" to true, "message_id" to p.id)
    }
    fun readable(c: Call): Msg = s.post(c.id()).also { if (!s.canSeeChannel(s.room(it.roomId), c.user.id)) fail(403, "invite required") }
    r.add("GET", "/api/posts/{id}") { c -> s.postFull(readable(c), c.user.id) }
    r.add("PUT", "/api/posts/{id}") { c ->
        val p = s.post(c.id())
        if (p.senderId != c.user.id) fail(403, "only the author can edit")
        p.body = c.need("body"); p.title = s.titleOf(p.body)
        OK
    }
    r.add("DELETE", "/api/posts/{id}") { c ->
        val p = s.post(c.id())
        if (p.senderId != c.user.id && !s.isManager(s.room(p.roomId), c.user.id)) fail(403, "only the author or a manager")
        p.deleted = true
        OK
    }
    r.add("POST", "/api/posts/{id}/report") { c ->
        val p = readable(c)
        val reason = c.need("reason")
        if (p.reports.any { it.first == c.user.id }) fail(409, "already reported")
        p.reports += c.user.id to reason
        val room = s.room(p.roomId)
        s.notify(room.ownerId, "post_report", "「${p.title}」被举报", reason).apply { roomId = room.id; postId = p.id; roomType = "channel" }
        if (p.reports.size >= 3 && p.review == "approved") {
            p.review = "pending"
            s.ledger += Ledger(s.newId(), p.senderId, "post_review", "post", p.id, "reject", "多人举报：${reason}").apply {
                appealableUntil = iso(now().plus(Duration.ofDays(7)))
            }
        }
        OK
    }

    // ---- reactions ----
    fun action(p: Msg, me: Int) = obj("ok" to true, "liked" to (me in p.likes), "like_count" to p.likes.size,
        "favorited" to (me in p.favs), "favorite_count" to p.favs.size, "pinned" to p.pinned, "comment_count" to s.liveComments(p).size)
    r.add("POST", "/api/posts/{id}/like") { c ->
        val p = readable(c)
        val me = c.user.id
        if (!p.likes.remove(me)) {
            p.likes += me
            if (p.senderId != me) s.notify(p.senderId, "post_like", "${s.nameOf(me)} 赞了你的文章", p.title).apply {
                roomId = p.roomId; postId = p.id; roomType = "channel"
            }
        }
        action(p, me)
    }
    r.add("POST", "/api/posts/{id}/favorite") { c ->
        val p = readable(c)
        if (p.favs.remove(c.user.id) == null) p.favs[c.user.id] = iso()
        action(p, c.user.id)
    }
    r.add("DELETE", "/api/posts/{id}/favorite") { c -> val p = readable(c); p.favs.remove(c.user.id); action(p, c.user.id) }
    r.add("POST", "/api/posts/{id}/pin") { c ->
        val p = s.post(c.id())
        if (!s.isManager(s.room(p.roomId), c.user.id)) fail(403, "only the channel's managers can pin")
        p.pinned = !p.pinned
        action(p, c.user.id)
    }
    r.add("GET", "/api/favorites") { c ->
        val me = c.user.id
        val list = s.msgs.values.filter { me in it.favs && !it.deleted && s.rooms[it.roomId] != null }.sortedByDescending { it.favs[me] }
        obj("favorites" to list.map {
            obj("message_id" to it.id, "room_id" to it.roomId, "channel_name" to s.rooms[it.roomId]!!.name, "title" to it.title,
                "summary" to it.body.lines().drop(1).joinToString(" ").trim().take(120), "created_at" to it.createdAt,
                "favorited_at" to it.favs[me], "like_count" to it.likes.size, "comment_count" to s.liveComments(it).size)
        })
    }

    // ---- comments: newest first, ?before=<comment id> pages back ----
    r.add("GET", "/api/posts/{id}/comments") { c ->
        val p = readable(c)
        val before = (c.q("before") ?: c.q("cursor"))?.toIntOrNull() ?: Int.MAX_VALUE
        val live = s.liveComments(p)
        val rest = live.filter { it.id < before }.sortedByDescending { it.id }
        val page = rest.take(PAGE)
        val more = rest.size > PAGE
        obj("comments" to page.map { s.commentJson(it, c.user.id) }, "next_cursor" to (if (more) page.last().id else null),
            "has_more" to more, "comment_count" to live.size, "total" to live.size)
    }
    fun audience(p: Msg): Set<Int> = s.room(p.roomId).let { it.members.keys + it.subscribers + p.senderId }
    r.add("POST", "/api/posts/{id}/comments") { c ->
        val p = readable(c)
        val me = c.user.id
        val cm = Comment(s.newId(), p.id, me, c.need("body"), iso())
        p.comments += cm
        for (acc in audience(p)) {
            s.hub.push(acc, obj("type" to "post_comment", "post_id" to p.id, "message_id" to p.id, "comment" to s.commentJson(cm, acc)))
        }
        if (p.senderId != me) s.notify(p.senderId, "post_comment", "${s.nameOf(me)} 评论了你的文章", cm.body.take(60)).apply {
            roomId = p.roomId; postId = p.id; roomType = "channel"
        }
        obj("ok" to true, "comment" to s.commentJson(cm, me), "comment_count" to s.liveComments(p).size)
    }
    r.add("DELETE", "/api/posts/{id}/comments/{cid}") { c ->
        val p = readable(c)
        val cm = p.comments.firstOrNull { it.id == c.id("cid") && !it.deleted } ?: fail(404, "comment not found")
        if (cm.authorId != c.user.id && !s.isManager(s.room(p.roomId), c.user.id)) fail(403, "only the author or a manager")
        cm.deleted = true
        for (acc in audience(p)) {
            s.hub.push(acc, obj("type" to "post_comment_deleted", "post_id" to p.id, "message_id" to p.id, "comment_id" to cm.id))
        }
        obj("ok" to true, "comment_count" to s.liveComments(p).size)
    }

    // ---- channel invites: deep link <base>/channel?t=p8s2c_... ----
    r.add("POST", "/api/channels/{id}/invites") { c ->
        val room = channel(c)
        if (!s.isManager(room, c.user.id)) fail(403, "only the channel's managers can invite")
        val audience = c.str("audience") ?: "anyone"
        if (audience !in setOf("anyone", "user", "group", "friends")) fail(422, "invalid: audience")
        val inv = ChanInvite(s.newId(), room.id, s.token("p8s2c_"), audience, c.int("max_uses") ?: 0, now().plus(Duration.ofDays(7))).apply {
            audienceAccountId = c.int("audience_account_id")
            audienceRoomId = c.int("audience_room_id")
        }
        if (audience == "user" && inv.audienceAccountId == null) fail(422, "invalid: audience_account_id required")
        if (audience == "group" && inv.audienceRoomId == null) fail(422, "invalid: audience_room_id required")
        s.chanInvites[inv.token] = inv
        obj("invite_id" to inv.id, "room_id" to room.id, "token" to inv.token, "deep_link" to "${s.origin}/channel?t=${inv.token}",
            "expires_at" to iso(inv.expiresAt), "audience" to audience, "max_uses" to inv.maxUses, "used_count" to 0)
    }
    r.add("POST", "/api/channels/invites/redeem") { c ->
        val inv = s.chanInvites[c.need("token")]?.takeIf { it.expiresAt.isAfter(now()) } ?: fail(404, "invite not found or expired")
        val room = s.rooms[inv.roomId] ?: fail(404, "channel not found")
        val me = c.user.id
        val allowed = when (inv.audience) {
            "user" -> inv.audienceAccountId == me
            "group" -> s.rooms[inv.audienceRoomId]?.members?.containsKey(me) == true
            "friends" -> s.rel(room.ownerId, me) != null
            else -> true
        }
        if (!allowed) fail(403, "this invite is not for you")
        val already = me in room.subscribers || me in room.members
        if (!already) {
            if (inv.maxUses > 0 && inv.used >= inv.maxUses) fail(410, "invite used up")
            inv.used++
            room.subscribers += me
        }
        obj("ok" to true, "room_id" to room.id, "channel_name" to room.name, "message" to if (already) "已订阅" else "已加入频道")
    }
}
