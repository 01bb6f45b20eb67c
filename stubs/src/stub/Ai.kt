// Stand-in for the app's server: AI roles, memory, tasks, and plain text-built AI answers.
package stub

private val STOP = setOf("什么", "怎么", "一下", "我们", "你们", "是不", "不是", "可以", "请问", "大家", "有没", "没有")

fun sentences(t: String): List<String> =
    t.split(Regex("[。！？!?\\n]+|(?<=\\.)\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

fun firstSentence(t: String) = sentences(t).firstOrNull() ?: t.trim()

/** Latin words and Chinese two-character pieces of [q]. */
fun keywords(q: String): List<String> {
    val words = Regex("[A-Za-z0-9]{2,}").findAll(q).map { it.value.lowercase() }
    val cjk = Regex("[\\u4e00-\\u9fff]+").findAll(q).flatMap { run ->
        val w = run.value
        if (w.length < 2) sequenceOf(w) else (0 until w.length - 1).asSequence().map { w.substring(it, it + 2) }
    }
    return (words + cjk).filter { it !in STOP }.distinct().toList()
}

fun Store.roomTexts(room: Room, exclude: Int? = null) = room.msgs.filter {
    it.revokedAt == null && !it.deleted && it.senderKind == "human" && it.id != exclude && it.body.isNotBlank()
}.takeLast(200)

/** Answer built from the room's stored messages that share words with the question. */
fun Store.ask(room: Room, question: String, exclude: Int? = null): Pair<String, Int> {
    val texts = roomTexts(room, exclude)
    val kws = keywords(question)
    val scored = texts.map { m -> m to kws.count { m.body.contains(it, ignoreCase = true) } }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }.sortedBy { it.seq }
    if (scored.isNotEmpty()) {
        return "关于「$question」，这里提到过：\n" + scored.joinToString("\n") { "· ${it.senderName}：${it.body}" } to scored.size
    }
    val recent = texts.takeLast(3)
    if (recent.isEmpty()) return "这里还没有可参考的消息，暂时答不了「$question」。" to 0
    return "没找到和「$question」直接相关的内容。最近在聊：\n" +
        recent.joinToString("\n") { "· ${it.senderName}：${firstSentence(it.body)}" } to recent.size
}

fun Store.summaryOfRoom(room: Room): Any {
    val texts = roomTexts(room).takeLast(30)
    val who = texts.groupingBy { it.senderName }.eachCount().entries.sortedByDescending { it.value }
    val points = texts.takeLast(5).map { "${it.senderName}：${firstSentence(it.body)}" }
    val title = "「${room.name.ifBlank { "聊天" }}」近况"
    val summary = if (texts.isEmpty()) "还没有消息可以总结。" else
        "最近 ${texts.size} 条消息，参与者：${who.joinToString("、") { "${it.key}(${it.value})" }}。最新：${points.last()}"
    val conclusion = texts.lastOrNull()?.let { firstSentence(it.body) } ?: ""
    val audience = "${room.members.size} 位成员"
    return obj("ok" to true, "summary" to summary, "title" to title, "points" to points, "audience" to audience,
        "conclusion" to conclusion, "source_count" to texts.size, "generated_at" to iso(),
        "guide" to obj("title" to title, "points" to points, "audience" to audience, "conclusion" to conclusion))
}

fun Store.summaryOfPost(m: Msg): Any {
    val ss = sentences(m.body).drop(1).ifEmpty { sentences(m.body) }
    val points = ss.take(4)
    val audience = "关注「${rooms[m.roomId]?.name ?: ""}」的读者"
    val conclusion = ss.lastOrNull() ?: ""
    return obj("ok" to true, "summary" to ss.take(2).joinToString("。"), "title" to m.title, "points" to points,
        "audience" to audience, "conclusion" to conclusion, "source_count" to ss.size, "generated_at" to iso(),
        "guide" to obj("title" to m.title, "points" to points, "audience" to audience, "conclusion" to conclusion))
}

/** After a person speaks: watch tasks fire, and mentioned AI roles (or the assistant) reply. */
fun StubServer.afterHumanMessage(room: Room, m: Msg) {
    val s = store
    for (t in s.tasks.values) {
        if (!t.enabled || t.kind != "watch" || t.watchRoomId != room.id) continue
        val hit = t.watchKeywords.filter { m.body.contains(it) }
        if (hit.isEmpty()) continue
        t.runCount++
        t.lastRunAt = iso()
        t.lastResult = "${m.senderName}：${m.body.take(60)}"
        val owner = s.roles[t.roleId]?.ownerId ?: 0
        if (owner != 0) s.notify(owner, "ai_task", "「${t.title}」命中：${hit.joinToString("、")}", t.lastResult!!).apply {
            roomId = room.id; messageId = m.id; roomType = room.type
        }
    }
    val responders = if (room.assistantOf != 0) room.ais.toList() else m.mentions.filter { it in room.ais }
    for (role in responders.mapNotNull { s.roles[it] }) {
        val q = m.body.replace("@${role.name}", "").trim()
        if (q.contains("记住")) {
            role.memory += Memory(s.newId(), "note", q.substringAfter("记住").trim('：', ':', ' ', '，', ','))
        }
        val remembered = role.memory.filter { mem -> keywords(q).any { mem.content.contains(it) } }
        remembered.forEach { it.hits++ }
        val answer = when {
            q.contains("记住") -> "好的，记下了：${role.memory.last().content}"
            remembered.isNotEmpty() -> "我记得：\n" + remembered.joinToString("\n") { "· ${it.content}" }
            q.isEmpty() -> "我在。${role.bio ?: ""}".trim()
            else -> s.ask(room, q, exclude = m.id).first
        }
        val reply = s.addMsg(room, "ai", role.id, role.name, "text", answer)
        reply.replyToId = m.id
        s.pushMessage(room, reply)
    }
}

fun StubServer.aiRoutes(r: Router) {
    val s = store

    val ask: (Call) -> Any = { c ->
        val room = s.memberRoom(c.id(), c.user.id)
        val q = c.need("question")
        val (answer, n) = s.ask(room, q)
        obj("ok" to true, "answer" to answer, "question" to q, "source_count" to n, "generated_at" to iso())
    }
    r.add("POST", "/api/rooms/{id}/ai/ask", h = ask)
    r.add("POST", "/api/ai/rooms/{id}/ask", h = ask)
    r.add("POST", "/api/rooms/{id}/ai/summary") { c -> s.summaryOfRoom(s.memberRoom(c.id(), c.user.id)) }

    r.add("POST", "/api/posts/{id}/ai/summary") { c ->
        val p = s.post(c.id())
        if (!s.canSeeChannel(s.room(p.roomId), c.user.id)) fail(403, "no access to this channel")
        s.summaryOfPost(p)
    }
    r.add("POST", "/api/posts/{id}/ai/organize") { c ->
        val p = s.post(c.id())
        if (p.senderId != c.user.id && !s.isManager(s.room(p.roomId), c.user.id)) fail(403, "only the author or a manager")
        val instruction = c.str("instruction")?.trim().orEmpty()
        val lines = sentences(p.body).drop(1)
        p.body = p.title + "\n" + (if (instruction.isNotEmpty()) "（按「$instruction」整理）\n" else "") +
            lines.joinToString("\n") { "- $it" }
        OK
    }
    r.add("POST", "/api/channels/{id}/ai/write") { c ->
        val room = s.room(c.id())
        if (room.type != "channel" || !s.isManager(room, c.user.id)) fail(403, "only the channel's managers can post")
        val instruction = c.need("instruction")
        val title = c.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: firstSentence(instruction).take(20)
        val recent = room.msgs.filter { it.kind == "post" && !it.deleted }.takeLast(3).map { it.title }
        val body = buildString {
            append(title).append('\n')
            sentences(instruction).forEach { append(it).append("。\n") }
            if (recent.isNotEmpty()) append("延伸阅读：").append(recent.joinToString("、") { "《$it》" }).append('\n')
        }.trim()
        s.addPost(room, c.user.id, body)
        OK
    }

    // ---- roles ----
    fun ownRole(c: Call): AiRole = s.roles[c.id()]?.takeIf { it.ownerId == c.user.id } ?: fail(404, "AI role not found")
    r.add("GET", "/api/ai/roles") { c ->
        val list = s.roles.values.filter { it.ownerId == c.user.id || it.visibility == "public" }
        obj("roles" to list.map { s.roleJson(it) }, "quota" to c.user.aiRoleQuota)
    }
    r.add("POST", "/api/ai/roles") { c ->
        if (s.roles.values.count { it.ownerId == c.user.id } >= c.user.aiRoleQuota) fail(403, "AI role quota reached")
        val name = c.str("name_prefix")?.trim()?.takeIf { it.length in 1..12 } ?: fail(422, "invalid: name_prefix must be 1-12 characters")
        val role = AiRole(s.newId(), c.user.id, name).apply {
            roleType = c.str("role_type") ?: roleType
            bio = c.str("bio")?.trim()?.takeIf { it.isNotEmpty() }
            capabilities = (c.body["capabilities"] as? kotlinx.serialization.json.JsonArray)
                ?.map { (it as kotlinx.serialization.json.JsonPrimitive).content } ?: emptyList()
        }
        s.roles[role.id] = role
        s.roleJson(role)
    }
    r.add("PATCH", "/api/ai/roles/{id}") { c ->
        val role = ownRole(c)
        c.str("name_prefix")?.trim()?.let { role.namePrefix = it.takeIf { n -> n.length in 1..12 } ?: fail(422, "invalid: name_prefix must be 1-12 characters") }
        if ("bio" in c.body) role.bio = c.str("bio")?.trim()?.takeIf { it.isNotEmpty() }
        s.roleJson(role)
    }
    r.add("DELETE", "/api/ai/roles/{id}") { c ->
        val role = ownRole(c)
        s.roles.remove(role.id)
        s.rooms.values.forEach { it.ais -= role.id }
        s.tasks.values.removeIf { it.roleId == role.id }
        OK
    }

    // ---- memory ----
    r.add("GET", "/api/ai/roles/{id}/memory") { c ->
        val role = ownRole(c)
        obj("role_id" to role.id, "role_name" to role.name, "owner" to true, "items" to role.memory.map {
            obj("id" to it.id, "kind" to it.kind, "content" to it.content, "confidence" to it.confidence,
                "effective" to (if (it.verified) 1.0f else it.confidence), "verified" to it.verified,
                "hit_count" to it.hits, "updated_at" to it.updatedAt)
        })
    }
    r.add("POST", "/api/ai/roles/{id}/memory/{item}/confirm") { c ->
        val item = ownRole(c).memory.firstOrNull { it.id == c.id("item") } ?: fail(404, "memory item not found")
        item.verified = true; item.confidence = 1.0f; item.updatedAt = iso()
        OK
    }
    r.add("DELETE", "/api/ai/roles/{id}/memory/{item}") { c ->
        if (!ownRole(c).memory.removeIf { it.id == c.id("item") }) fail(404, "memory item not found")
        OK
    }

    // ---- tasks ----
    fun taskList(c: Call, roleId: Int?): Any {
        val role = roleId?.let { s.roles[it]?.takeIf { r -> r.ownerId == c.user.id } ?: fail(404, "AI role not found") }
        val limit = c.q("limit")?.toIntOrNull() ?: 50
        val list = s.tasks.values.filter { t -> if (role != null) t.roleId == role.id else s.roles[t.roleId]?.ownerId == c.user.id }
        return obj("role_id" to (role?.id ?: 0), "role_name" to (role?.name ?: ""), "tasks" to list.take(limit).map { s.taskJson(it) })
    }
    r.add("GET", "/api/ai/tasks") { c -> taskList(c, c.q("role_id")?.toIntOrNull() ?: c.q("role")?.toIntOrNull()) }
    r.add("GET", "/api/ai/roles/{id}/tasks") { c -> taskList(c, c.id()) }
    fun ownTask(c: Call): Task = s.tasks[c.id()]?.takeIf { s.roles[it.roleId]?.ownerId == c.user.id } ?: fail(404, "task not found")
    r.add("POST", "/api/ai/tasks/{id}/toggle") { c -> val t = ownTask(c); t.enabled = !t.enabled; obj("ok" to true, "enabled" to t.enabled) }
    r.add("DELETE", "/api/ai/tasks/{id}") { c -> s.tasks.remove(ownTask(c).id); OK }
}
