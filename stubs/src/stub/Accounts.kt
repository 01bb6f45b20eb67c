// Stand-in for the app's server: log-in, sessions, profile, friend invites and friends.
package stub

import java.time.Duration

fun StubServer.accountRoutes(r: Router) {
    val s = store

    r.add("POST", "/api/auth/login", auth = false) { c ->
        val acc = s.loginTokens.remove(c.need("redeem_token")) ?: fail(400, "invalid login token: unknown or already used")
        val deviceId = c.need("device_id")
        s.sessions.values.removeIf { it.accountId == acc && it.deviceId == deviceId }
        val sess = Sess(s.newId(), s.token(), acc, deviceId, c.str("device_name"))
        s.sessions[sess.token] = sess
        obj("token" to sess.token, "expires_at" to iso(now().plus(Duration.ofDays(30))), "account" to s.accountJson(s.accounts[acc]!!))
    }
    r.add("POST", "/api/auth/logout") { c -> s.sessions.remove(c.session!!.token); OK }

    fun me(c: Call) = obj("account" to s.accountJson(c.user), "devices" to s.sessions.values.filter { it.accountId == c.user.id }.map {
        obj("session_id" to it.id, "device_id" to it.deviceId, "device_name" to it.deviceName, "last_seen_at" to it.lastSeen,
            "is_current" to (it === c.session), "online" to (it === c.session || s.hub.online(it.accountId)))
    })
    r.add("GET", "/api/me") { c -> me(c) }
    r.add("PATCH", "/api/me") { c ->
        c.user.displayName = (c.str("display_name") ?: c.str("nickname"))?.trim()?.takeIf { it.isNotEmpty() && it.length <= 32 }
            ?: fail(422, "invalid: display_name must be 1-32 characters")
        me(c)
    }

    // friend QR: a link carrying ?t=<token>, redeemed by the scanner
    r.add("POST", "/api/invites") { c ->
        val inv = FriendInvite(s.newId(), s.token(), c.user.id, now().plus(Duration.ofDays(1)))
        s.friendInvites[inv.token] = inv
        obj("id" to inv.id, "token" to inv.token, "qr_content" to "${s.origin}/friend?t=${inv.token}", "expires_at" to iso(inv.expiresAt))
    }
    r.add("POST", "/api/invites/redeem") { c ->
        val inv = s.friendInvites[c.need("token")]?.takeIf { it.expiresAt.isAfter(now()) } ?: fail(404, "invite not found or expired")
        if (inv.ownerId == c.user.id) fail(400, "cannot add yourself as a friend")
        s.befriend(inv.ownerId, c.user.id)
        s.notify(inv.ownerId, "friend_added", "${s.nameOf(c.user.id)} 通过二维码加你为好友", "")
        obj("ok" to true, "friend" to s.friendJson(c.user.id, inv.ownerId))
    }

    r.add("GET", "/api/friends") { c -> obj("friends" to (s.rels[c.user.id]?.keys ?: emptySet()).map { s.friendJson(c.user.id, it) }) }
    fun friend(c: Call): Rel = s.rel(c.user.id, c.id()) ?: fail(404, "not your friend")
    r.add("PATCH", "/api/friends/{id}") { c ->
        friend(c).alias = c.str("alias")?.trim()?.takeIf { it.isNotEmpty() }
        s.friendJson(c.user.id, c.id())
    }
    r.add("DELETE", "/api/friends/{id}") { c ->
        friend(c)
        s.rels[c.user.id]?.remove(c.id()); s.rels[c.id()]?.remove(c.user.id)
        OK
    }
    r.add("PUT", "/api/friends/{id}/block") { c ->
        friend(c).blocked = c.bool("blocked") ?: fail(422, "invalid: blocked required")
        s.friendJson(c.user.id, c.id())
    }
}

/** True when either side has blocked the other. */
fun Store.blockedBetween(a: Int, b: Int) = rel(a, b)?.blocked == true || rel(b, a)?.blocked == true
