// Stand-in for the app's server: mail, notifications, applications, group invitations, governance.
package stub

import java.time.Duration

private val MAIL_LABELS = mapOf("system" to "系统", "group" to "群聊", "channel" to "频道", "application" to "审核", "governance" to "治理")

fun StubServer.inboxRoutes(r: Router) {
    val s = store

    // ---- mail ----
    r.add("GET", "/api/mail") { c ->
        val mine = s.mails.filter { it.to == c.user.id }.sortedByDescending { it.id }
        obj("mails" to mine.map {
            obj("id" to it.id, "kind" to it.kind, "kind_label" to (MAIL_LABELS[it.kind] ?: it.kind), "title" to it.title,
                "body" to it.body, "room_id" to it.roomId, "read" to it.read, "created_at" to it.createdAt)
        }, "unread" to mine.count { !it.read })
    }
    r.add("DELETE", "/api/mail/{id}") { c ->
        if (!s.mails.removeIf { it.id == c.id() && it.to == c.user.id }) fail(404, "mail not found")
        OK
    }
    r.add("POST", "/api/mail/read") { c ->
        val ids = c.ints("ids").toSet()
        s.mails.filter { it.to == c.user.id && (ids.isEmpty() || it.id in ids) }.forEach { it.read = true }
        OK
    }

    // ---- notifications: newest first, ?before=<id>&limit= ----
    r.add("GET", "/api/notifications") { c ->
        val mine = s.notifs.filter { it.to == c.user.id }.sortedByDescending { it.id }
        val before = (c.q("before") ?: c.q("cursor"))?.toIntOrNull() ?: Int.MAX_VALUE
        val limit = (c.q("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val rest = mine.filter { it.id < before }
        val page = rest.take(limit)
        obj("notifications" to page.map {
            obj("id" to it.id, "kind" to it.kind, "title" to it.title, "body" to it.body, "room_id" to it.roomId,
                "message_id" to it.messageId, "post_id" to it.postId, "room_type" to it.roomType, "read" to it.read,
                "created_at" to it.createdAt)
        }, "unread" to mine.count { !it.read }, "next_cursor" to (if (rest.size > limit) page.last().id else null),
            "has_more" to (rest.size > limit))
    }
    r.add("POST", "/api/notifications/read") { c ->
        val ids = c.ints("ids").toSet()
        val all = c.bool("all") == true
        if (!all && ids.isEmpty()) fail(422, "invalid: ids or all required")
        s.notifs.filter { it.to == c.user.id && (all || it.id in ids) }.forEach { it.read = true }
        OK
    }
    r.add("POST", "/api/notifications/read-all") { c -> s.notifs.filter { it.to == c.user.id }.forEach { it.read = true }; OK }

    // ---- group applications (reviewed at once by the stand-in's rules) ----
    r.add("POST", "/api/groups/applications") { c ->
        val a = Application(s.newId(), c.user.id, true, c.need("title"), c.str("purpose")?.trim().orEmpty(), "group")
        s.apps += a
        val reason = when {
            a.title.length !in 2..20 -> "群名需 2-20 个字"
            a.purpose.length < 10 -> "用途说明不足 10 个字"
            else -> null
        }
        decide(a, reason)
        if (reason == null) {
            val room = Room(s.newId(), "group", a.title).also { it.ownerId = a.accountId; it.members[a.accountId] = "owner"; s.rooms[it.id] = it }
            a.roomId = room.id
            systemMsg(room, "群聊「${room.name}」已创建")
        }
        s.hub.push(a.accountId, obj("type" to "group_application", "status" to a.status, "title" to a.title,
            "reason" to (a.aiReason ?: ""), "room_id" to a.roomId))
        s.mail(a.accountId, "application", "建群申请${if (reason == null) "已通过" else "未通过"}：${a.title}", a.aiReason ?: "", a.roomId)
        s.appJson(a)
    }
    r.add("GET", "/api/groups/applications") { c ->
        val mine = s.apps.filter { it.group && it.accountId == c.user.id }.sortedByDescending { it.id }
        obj("applications" to mine.map { s.appJson(it) }, "pending" to mine.count { it.status == "pending" })
    }

    // ---- group invitations ----
    fun pendingInvite(c: Call): GroupInvite = s.groupInvites.firstOrNull {
        it.id == c.id() && it.inviteeId == c.user.id && it.state == "pending" && it.expiresAt.isAfter(now())
    } ?: fail(404, "invitation not found or expired")
    r.add("GET", "/api/groups/invitations") { c ->
        obj("invitations" to s.groupInvites.filter {
            it.inviteeId == c.user.id && it.state == "pending" && it.expiresAt.isAfter(now()) && it.roomId in s.rooms
        }.map { s.inviteJson(it) })
    }
    r.add("POST", "/api/groups/invitations/{id}/accept") { c ->
        val inv = pendingInvite(c)
        val room = s.rooms[inv.roomId] ?: fail(404, "group not found")
        inv.state = "accepted"
        room.members[c.user.id] = "member"
        systemMsg(room, "${s.nameOf(c.user.id)} 加入了群聊")
        obj("ok" to true, "room_id" to room.id, "group_name" to room.name)
    }
    r.add("POST", "/api/groups/invitations/{id}/reject") { c -> pendingInvite(c).state = "rejected"; OK }

    // ---- channel applications ----
    val kinds = listOf("private", "friends", "invite", "group", "public")
    r.add("POST", "/api/channels/applications") { c ->
        val me = c.user
        val kind = c.str("kind") ?: "private"
        val a = Application(s.newId(), me.id, false, c.need("title"), c.str("purpose")?.trim().orEmpty(), kind)
        a.targetRoomId = c.int("target_room_id")
        s.apps += a
        val parent = a.targetRoomId?.let { s.rooms[it] }
        val reason = when {
            kind !in kinds -> "不支持的频道类型"
            a.title.length !in 2..20 -> "频道名需 2-20 个字"
            a.purpose.length < 10 -> "用途说明不足 10 个字"
            s.rooms.values.any { it.type == "channel" && it.name == a.title } -> "频道名已被占用"
            s.rooms.values.count { it.type == "channel" && it.ownerId == me.id } >= me.channelQuota -> "频道额度已用完"
            kind == "group" && (parent?.type != "group" || parent.ownerId != me.id) -> "群频道仅群主可申请"
            else -> null
        }
        decide(a, reason)
        val entry = Ledger(s.newId(), me.id, "channel_apply", "channel_application", a.id, if (reason == null) "approve" else "reject",
            reason ?: "符合开通条件")
        if (reason != null) entry.appealableUntil = iso(now().plus(Duration.ofDays(7)))
        s.ledger += entry
        if (reason == null) {
            val room = Room(s.newId(), "channel", a.title).also {
                it.kind = kind; it.topic = a.purpose; it.ownerId = me.id; it.members[me.id] = "owner"
                if (kind == "group") it.parentId = parent?.id
                s.rooms[it.id] = it
            }
            a.roomId = room.id
        }
        val type = if (kind == "group") "group_channel_application" else "channel_application"
        s.hub.push(me.id, obj("type" to type, "status" to a.status, "kind" to kind, "title" to a.title,
            "reason" to (a.aiReason ?: ""), "room_id" to a.roomId))
        s.mail(me.id, "application", "频道申请${if (reason == null) "已通过" else "未通过"}：${a.title}", a.aiReason ?: "", a.roomId)
        s.appJson(a)
    }
    r.add("GET", "/api/channels/applications") { c ->
        val mine = s.apps.filter { !it.group && it.accountId == c.user.id }.sortedByDescending { it.id }
        obj("applications" to mine.map { s.appJson(it) }, "pending" to mine.count { it.status == "pending" }, "allowed_kinds" to kinds)
    }

    // ---- governance ----
    r.add("GET", "/api/governance/mine") { c ->
        obj("items" to s.ledger.filter { it.accountId == c.user.id }.sortedByDescending { it.id }.map {
            obj("id" to it.id, "action" to it.action, "subject_kind" to it.subjectKind, "subject_id" to it.subjectId,
                "verdict" to it.verdict, "reason" to it.reason, "created_at" to it.createdAt,
                "appealable_until" to it.appealableUntil, "appeal_status" to it.appealStatus)
        })
    }
    r.add("GET", "/api/governance/appeals") { c ->
        obj("appeals" to s.appeals.filter { it.accountId == c.user.id }.sortedByDescending { it.id }.map {
            obj("id" to it.id, "ledger_id" to it.ledger.id, "status" to it.status, "statement" to it.statement,
                "outcome_reason" to it.outcome, "subject_kind" to it.ledger.subjectKind, "subject_id" to it.ledger.subjectId,
                "created_at" to it.createdAt, "decided_at" to it.decidedAt)
        })
    }
    r.add("POST", "/api/governance/appeals") { c ->
        val l = s.ledger.firstOrNull { it.id == c.int("ledger_id") && it.accountId == c.user.id } ?: fail(404, "ledger entry not found")
        val statement = c.need("statement")
        val open = l.verdict == "reject" && l.appealStatus == null && l.appealableUntil?.let { java.time.Instant.parse(it).isAfter(now()) } == true
        if (!open) fail(409, "this decision cannot be appealed")
        s.appeals += Appeal(s.newId(), c.user.id, l, statement)
        l.appealStatus = "pending"
        OK
    }
}

private fun StubServer.decide(a: Application, reason: String?) {
    a.status = if (reason == null) "approved" else "rejected"
    a.aiReason = reason ?: "符合开通条件"
    a.decidedAt = iso()
}
