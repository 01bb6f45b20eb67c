/*
 * Maps each server operation to a relative path, an HTTP method and a JSON body, and returns an
 * ApiResult that is Ok, Err or Unauthorized. The generic request builds an OkHttp call on the IO
 * dispatcher against base plus path, adds a Bearer header when a token is given, and turns status
 * codes and bodies into results. Many members instead hand the same arguments to per-endpoint
 * request functions, and some of them wrap that call in io or withContext. Most bodies come from
 * jsonOf over the shared json settings, and failure texts come from explain. Update checks and
 * package downloads use a separate client that sends no login header.
 */
package com.calvelia.p8super.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Default server root, used only when the p8super.base system property is unset; base strips
 * trailing slashes in both cases, so paths can always begin with "/".
 */
const val P8SUPER_BASE = "https://www.site.example/p8super2"

/**
 * 服务端接口入口：每个成员拼好路径、方法与请求体，交给 data/ 下对应的请求函数。
 * 阻塞调用都在 Dispatchers.IO 上执行；结果统一为 [ApiResult]。
 */
object P8SuperApi {
    /** 服务端基础地址：系统属性 p8super.base 优先，否则 [P8SUPER_BASE]；每次使用时读取。 */
    val base: String
        get() = (System.getProperty("p8super.base") ?: P8SUPER_BASE).trimEnd('/')

    /** 带登录态的请求共用；AI 与 10 MB 上传需要较长的读写超时。 */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 版本清单与安装包下载用，不带登录态。 */
    val updateClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets responses carry fields the Out classes lack. coerceInputValues
     * replaces a null or unknown enum value with the property default where one exists. isLenient
     * accepts loosely quoted JSON. encodeDefaults makes jsonOf write default-valued fields, so a
     * request such as NotifReadReq(all = true) is sent with every field.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Content type for every JSON request body; it declares UTF-8, which is also the encoding
     * toRequestBody uses for the Kotlin string.
     */
    val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

    /** 失败文案：带状态码与服务端的错误文本（{"error": ...}），调用方按 404/405/429 等匹配。 */
    fun explain(code: Int, text: String): String {
        // Reads the error field of an {"error": ...} body; any parse failure, such as a plain-text
        // or HTML error page, gives null instead of throwing.
        val err = runCatching { json.decodeFromString(ErrorOut.serializer(), text).error }.getOrNull()
        // Falls back to the trimmed raw body when error is null or blank, then caps the result at
        // 200 chars; for example, a 500-char HTML page keeps only its first 200 chars.
        val msg = (err?.takeIf { it.isNotBlank() } ?: text.trim()).take(200)
        // An empty body leaves just the status code, so the text always contains "HTTP <code>" for
        // callers to match on.
        return if (msg.isBlank()) "请求失败（HTTP $code）" else "请求失败（HTTP $code）：$msg"
    }

    /** 编码一个路径段或查询值。 */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * 通用请求。Being inline with a reified T lets T::class be compared and decodeFromString<T>
     * find its serializer at each call site.
     */
    suspend inline fun <reified T : Any> request(
        path: String,
        method: String = "GET",
        body: String? = null,
        token: String? = null,
        unauthorizedIsSignal: Boolean = true,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // The URL is plain concatenation, so path must start with "/" and must already carry any
        // encoded query string.
        val req = Request.Builder()
            .url(base + path)
            .header("User-Agent", "P8Super-Android")
        // Unknown method names fall back to GET. For POST, PUT and PATCH a null body is sent as an
        // empty JSON-typed body because OkHttp requires a body for those methods, while GET and
        // DELETE send none.
        when (method) {
            "GET" -> req.get()
            "PUT" -> req.put((body ?: "").toRequestBody(JSON_TYPE))
            "POST" -> req.post((body ?: "").toRequestBody(JSON_TYPE))
            "PATCH" -> req.patch((body ?: "").toRequestBody(JSON_TYPE))
            "DELETE" -> req.delete()
            else -> req.get()
        }
        // The Authorization header is added only when a token is given; anonymous calls pass null.
        token?.let { req.header("Authorization", "Bearer $it") }
        // Failures inside are returned as Err with the exception text rather than thrown,
        // including timeouts, I/O errors and a decode exception on a 2xx body.
        try {
            // execute blocks the thread, which is why the whole body runs under Dispatchers.IO;
            // use closes the response on every return path.
            client.newCall(req.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any 2xx status counts as success; the body text has already been read so both
                // the decoder and explain can use it.
                if (resp.isSuccessful) {
                    // Unit results skip body decoding
                    if (T::class == Unit::class) {
                        // A Unit result ignores the body entirely, so an empty or non-JSON 2xx
                        // reply still gives Ok(Unit); the cast holds because T is Unit in this
                        // branch.
                        @Suppress("UNCHECKED_CAST")
                        ApiResult.Ok(Unit as T)
                    } else {
                        // For a non-Unit T, a blank 2xx body becomes Err instead of a decode
                        // exception; for example, a 204 with no content yields the empty-response
                        // message.
                        val r = if (text.isBlank()) null else json.decodeFromString<T>(text)
                        if (r == null) ApiResult.Err("服务器返回空响应") else ApiResult.Ok(r)
                    }
                } else if (resp.code == 401 && unauthorizedIsSignal) ApiResult.Unauthorized("登录已失效，请重新登录")
                else ApiResult.Err(explain(resp.code, text))
            }
        } catch (t: Throwable) {
            // When the exception has no message its class name is shown instead, for example
            // SocketTimeoutException.
            ApiResult.Err("网络错误：${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * Runs block on the IO dispatcher; members wrap calls to the per-endpoint request functions in
     * it.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The reified B picks the serializer at each call site, so the static type of the argument
     * decides which fields are written, and the shared json settings apply.
     */
    private inline fun <reified B> jsonOf(b: B): String = json.encodeToString(kotlinx.serialization.serializer<B>(), b)

    /**
     * 取回独立发布通道上的版本清单：单发标准 GET，带 `Cache-Control: no-cache`，
     * 不带登录态 header，走 [P8SuperApi.updateClient]。
     * HTTP 失败 → `HTTP <code>`；解析失败 → 固定文案；其余异常 → 异常信息。
     */
    suspend fun fetchUpdateManifest(): ApiResult<UpdateManifestOut> = withContext(Dispatchers.IO) {
        // Fixed path under base with no Authorization header; no-cache asks caches along the way
        // for a fresh copy, so a newly published manifest is seen.
        val req = Request.Builder()
            .url("$base/version.json")
            .header("User-Agent", "P8Super-Android")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        // The outer runCatching turns network exceptions into their message, while the inner one
        // around decoding gives a malformed manifest its own fixed text.
        runCatching {
            updateClient.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-2xx reply returns early with only the code and does not go through
                // explain.
                if (!resp.isSuccessful) return@use ApiResult.Err("HTTP ${resp.code}")
                val parsed = runCatching {
                    json.decodeFromString(UpdateManifestOut.serializer(), text)
                }.getOrNull()
                if (parsed != null) ApiResult.Ok(parsed) else ApiResult.Err("版本信息解析失败")
            }
        }.getOrElse { ApiResult.Err(it.message ?: "检查更新失败") }
    }

    /** 下载安装包到 [outFile]：先写临时文件，SHA-256（非空时）比对通过后改名；进度 0..99，完成时 100。 */
    suspend fun downloadUpdateApk(url: String, outFile: File, sha256: String, onProgress: (Int) -> Unit = {}): ApiResult<File> =
        withContext(Dispatchers.IO) {
            // url is used as an absolute address and is not joined to base.
            runCatching {
                val req = Request.Builder().url(url).header("User-Agent", "P8Super-Android").get().build()
                updateClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use ApiResult.Err("下载失败（HTTP ${resp.code}）")
                    val b = resp.body ?: return@use ApiResult.Err("下载失败：空响应")
                    // contentLength is -1 when the server sends no length; in that case no
                    // progress is reported until the final 100.
                    val total = b.contentLength()
                    outFile.parentFile?.mkdirs()
                    // The package is streamed to a .tmp file beside the target, so outFile
                    // receives only a complete download that has passed the checksum when one is
                    // given.
                    val tmp = File(outFile.path + ".tmp")
                    // The hash is updated while streaming, so the file never has to be read a
                    // second time.
                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloaded = 0L
                    b.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var n: Int
                            // The loop ends when read returns -1 at end of stream; each chunk is
                            // written and hashed before progress is reported.
                            while (input.read(buf).also { n = it } > 0) {
                                out.write(buf, 0, n); digest.update(buf, 0, n); downloaded += n
                                // Progress is capped at 99 so that 100 is signalled only after
                                // verification and the move; for example, 5,000,000 of 10,000,000
                                // bytes gives 50. onProgress runs on the IO thread, so a caller
                                // that updates UI must switch threads itself.
                                if (total > 0) onProgress(((downloaded * 100) / total).toInt().coerceIn(0, 99))
                            }
                        }
                    }
                    // A blank sha256 skips verification entirely.
                    if (sha256.isNotBlank()) {
                        // Lowercase two-digit hex per byte gives 64 chars. The expected value is
                        // trimmed and compared ignoring case, so an uppercase checksum also
                        // matches.
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        if (!actual.equals(sha256.trim(), ignoreCase = true)) {
                            // On a mismatch the temp file is deleted, so no unverified package is
                            // left next to the target.
                            tmp.delete()
                            return@use ApiResult.Err("安装包校验失败，请重新下载")
                        }
                    }
                    // renameTo can fail, for example across file systems or when the target
                    // already exists; the copy with overwrite then replaces outFile and the temp
                    // file is removed.
                    if (!tmp.renameTo(outFile)) { tmp.copyTo(outFile, overwrite = true); tmp.delete() }
                    onProgress(100)
                    ApiResult.Ok(outFile)
                }
            }.getOrElse { ApiResult.Err("下载失败：${it.message ?: "网络异常"}") }
        }

    // ---- 账号 ----
    suspend fun login(redeemToken: String, deviceId: String, deviceName: String?): ApiResult<LoginOut> = io {
        loginRequest("/api/auth/login", "POST", jsonOf(LoginReq(redeemToken, deviceId, deviceName)), null, false)
    }

    /**
     * Goes through the generic request with the default unauthorizedIsSignal, so a 401 on logout
     * comes back as Unauthorized.
     */
    suspend fun logout(token: String): ApiResult<OkOut> = request("/api/auth/logout", "POST", null, token)

    suspend fun me(token: String): ApiResult<MeOut> = io { meRequest("/api/me", "GET", null, token, true) }

    suspend fun updateMe(token: String, displayName: String): ApiResult<MeOut> = io {
        p8SuperUpdateMeRequest("/api/me", "PATCH", jsonOf(ProfileReq(displayName)), token, true)
    }

    // ---- 好友与邀请 ----
    suspend fun createInvite(token: String): ApiResult<InviteOut> =
        createInviteRequest("/api/invites", "POST", null, token, true)

    suspend fun redeemInvite(token: String, inviteToken: String): ApiResult<OkOut> = io {
        redeemInviteRequest("/api/invites/redeem", "POST", jsonOf(RedeemInviteReq(inviteToken)), token, true)
    }

    suspend fun listFriends(token: String): ApiResult<FriendListOut> = listFriendsRequest(token)

    suspend fun updateFriendAlias(token: String, accountId: Int, alias: String?): ApiResult<FriendOut> = io {
        updateFriendAliasRequest("/api/friends/$accountId", "PATCH", jsonOf(FriendUpdateReq(alias)), token, true)
    }

    suspend fun removeFriend(token: String, accountId: Int): ApiResult<Unit> = io {
        removeFriendRequest("/api/friends/$accountId", "DELETE", null, token, true)
    }

    suspend fun blockFriend(token: String, accountId: Int, blocked: Boolean): ApiResult<FriendOut> = io {
        blockFriendRequest("/api/friends/$accountId/block", "PUT", jsonOf(BlockReq(blocked)), token, true)
    }

    // ---- 会话 ----
    suspend fun listRooms(token: String): ApiResult<RoomListOut> = io {
        listRoomsRequest("/api/rooms", "GET", null, token, true)
    }

    suspend fun openDm(token: String, accountId: Int): ApiResult<RoomOut> =
        openDmRequest("/api/rooms/dm", "POST", jsonOf(DmReq(accountId)), token, true)

    suspend fun openAssistantChat(token: String): ApiResult<RoomOut> =
        openAssistantChatRequest("/api/rooms/assistant", "POST", null, token, true)

    suspend fun deleteRoom(token: String, roomId: Int): ApiResult<OkOut> =
        deleteRoomRequest("/api/rooms/$roomId", "DELETE", null, token, true)

    suspend fun leaveRoom(token: String, roomId: Int): ApiResult<Unit> =
        leaveRoomRequest("/api/rooms/$roomId/leave", "POST", null, token, true)

    suspend fun roomMembers(token: String, roomId: Int): ApiResult<MemberListOut> = io {
        roomMembersRequest("/api/rooms/$roomId/members", "GET", null, token, true)
    }

    suspend fun inviteToRoom(token: String, roomId: Int, accountIds: List<Int>): ApiResult<InviteMemberOut> {
        // The body is built by hand as {"account_ids":[...]}; for example, listOf(3, 7) gives
        // {"account_ids":[3,7]}, and an empty list sends an empty array.
        val b = JsonObject(mapOf("account_ids" to JsonArray(accountIds.map { JsonPrimitive(it) }))).toString()
        return inviteToRoomRequest("/api/rooms/$roomId/members", "POST", b, token, true)
    }

    suspend fun addAiToRoom(token: String, roomId: Int, aiRoleId: Int): ApiResult<MemberListOut> = io {
        addAiToRoomRequest("/api/rooms/$roomId/ai", "POST", jsonOf(AddAiReq(aiRoleId)), token, true)
    }

    suspend fun setMemberRole(token: String, roomId: Int, accountId: Int, role: String): ApiResult<GroupMetaOut> =
        request("/api/rooms/$roomId/members/$accountId/role", "PUT", jsonOf(MemberRoleReq(role)), token)

    suspend fun setRoomAnnouncement(token: String, roomId: Int, text: String): ApiResult<GroupMetaOut> =
        request("/api/rooms/$roomId/announcement", "PUT", jsonOf(AnnouncementReq(text)), token)

    suspend fun transferOwner(token: String, roomId: Int, accountId: Int): ApiResult<OwnerChangedOut> = io {
        transferOwnerRequest("/api/rooms/$roomId/owner/transfer", "POST", jsonOf(TransferOwnerReq(accountId)), token, true)
    }

    suspend fun claimOwner(token: String, roomId: Int): ApiResult<OwnerChangedOut> =
        claimOwnerRequest("/api/rooms/$roomId/owner/claim", "POST", null, token, true)

    suspend fun relinquishOwner(token: String, roomId: Int): ApiResult<OkOut> = withContext(Dispatchers.IO) {
        relinquishOwnerRequest("/api/rooms/$roomId/owner/relinquish", "POST", null, token, true)
    }

    // ---- 消息 ----
    suspend fun listMessages(token: String, roomId: Int, afterSeq: Int, limit: Int = 50): ApiResult<MessageListOut> = io {
        // The sequence number and page size are ints, so the query needs no encoding; for example,
        // afterSeq 120 with the default limit gives ?after=120&limit=50.
        listMessagesRequest("/api/rooms/$roomId/messages?after=$afterSeq&limit=$limit", "GET", null, token, true)
    }

    suspend fun sendMessage(
        token: String,
        roomId: Int,
        body: String,
        mentions: List<Int> = emptyList(),
        lat: Double? = null,
        lon: Double? = null,
        acc: Float? = null,
        src: String? = null,
        replyToId: Int? = null,
        media: MediaOut? = null,
        kind: String? = null,
    ): ApiResult<MessageOut> = request(
        "/api/rooms/$roomId/messages", "POST",
        jsonOf(SendReq(body, mentions, lat, lon, acc, src, replyToId, media, kind)), token,
    )

    suspend fun markRead(token: String, roomId: Int, seq: Int): ApiResult<Unit> = io {
        markReadRequest("/api/rooms/$roomId/read", "POST", jsonOf(ReadReq(seq)), token, true)
    }

    suspend fun revokeMessage(token: String, messageId: Int): ApiResult<OkOut> = io {
        revokeMessageRequest("/api/messages/$messageId/revoke", "POST", null, token, true)
    }

    suspend fun forwardMessage(token: String, messageId: Int, targetSpaceId: Int): ApiResult<ForwardOut> = io {
        forwardMessageRequest("/api/messages/$messageId/forward", "POST", jsonOf(ForwardReq(targetSpaceId)), token, true)
    }

    // ---- 房间 AI 与搜索 ----
    suspend fun askRoomAi(token: String, roomId: Int, question: String): ApiResult<AiAskOut> =
        askRoomAiRequest("/api/rooms/$roomId/ai/ask", "POST", jsonOf(AiAskReq(question)), token, true)

    suspend fun askRoomAiAlt(token: String, roomId: Int, question: String): ApiResult<AiAskOut> = io {
        askRoomAiAltRequest("/api/ai/rooms/$roomId/ask", "POST", jsonOf(AiAskReq(question)), token, true)
    }

    suspend fun aiSummaryRoom(token: String, roomId: Int): ApiResult<AiSummaryOut> =
        aiSummaryRoom<AiSummaryOut>("/api/rooms/$roomId/ai/summary", "POST", null, token, true)

    suspend fun searchAll(token: String, keyword: String): ApiResult<SearchAllOut> = io {
        // The keyword is encoded so that spaces, & or # cannot break the query; for example, "a
        // b&c" becomes a%20b%26c.
        searchAllRequest("/api/search?q=${enc(keyword)}", "GET", null, token, true)
    }

    suspend fun searchAllAlt(token: String, keyword: String): ApiResult<SearchAllOut> = io {
        // Same request function and result type as searchAll; only the path differs.
        searchAllRequest("/api/search/all?q=${enc(keyword)}", "GET", null, token, true)
    }

    /**
     * Uses the generic request, so decoding and 401 handling follow request's rules.
     */
    suspend fun searchMessages(token: String, keyword: String): ApiResult<SearchOut> =
        request("/api/search/messages?q=${enc(keyword)}", "GET", null, token)

    // ---- 群组 ----
    suspend fun applyGroup(token: String, req: GroupApplyReq): ApiResult<GroupApplicationOut> =
        applyGroupRequest("/api/groups/applications", "POST", jsonOf(req), token, true)

    suspend fun myGroupApplications(token: String): ApiResult<GroupApplicationListOut> =
        myGroupApplicationsRequest("/api/groups/applications", "GET", null, token, true)

    suspend fun groupInvitations(token: String): ApiResult<GroupInvitationListOut> =
        groupInvitationsRequest("/api/groups/invitations", "GET", null, token, true)

    suspend fun acceptGroupInvitation(token: String, invitationId: Int): ApiResult<GroupInviteAcceptOut> = io {
        acceptGroupInvitationRequest("/api/groups/invitations/$invitationId/accept", "POST", null, token, true)
    }

    suspend fun rejectGroupInvitation(token: String, invitationId: Int): ApiResult<OkOut> = withContext(Dispatchers.IO) {
        rejectGroupInvitationRequest("/api/groups/invitations/$invitationId/reject", "POST", null, token, true)
    }

    // ---- 频道 ----
    suspend fun channels(token: String): ApiResult<ChannelListOut> =
        channelsRequest("/api/channels", "GET", null, token, true)

    suspend fun listSubscriptions(token: String): ApiResult<SubscriptionListOut> = io {
        listSubscriptionsRequest("/api/channels/subscriptions", "GET", null, token, true)
    }

    suspend fun subscribeChannel(token: String, roomId: Int): ApiResult<PostActionOut> = io {
        subscribeChannelRequest("/api/channels/$roomId/subscribe", "POST", null, token, true)
    }

    suspend fun pinChannel(token: String, roomId: Int, pinned: Boolean): ApiResult<ChannelPinOut> =
        pinChannelRequest("/api/channels/$roomId/pin", "PUT", jsonOf(ChannelPinReq(pinned)), token, true)

    suspend fun channelPosts(token: String, roomId: Int, before: Int? = null): ApiResult<PostListOut> = io {
        // before is appended only when given, so the first page has no query; for example, before
        // 88 gives /posts?before=88.
        channelPostsRequest("/api/channels/$roomId/posts" + (before?.let { "?before=$it" } ?: ""), "GET", null, token, true)
    }

    suspend fun createPost(token: String, roomId: Int, body: String): ApiResult<OkOut> =
        createPostRequest("/api/channels/$roomId/posts", "POST", jsonOf(PostBodyReq(body)), token, true)

    suspend fun aiWriteChannel(token: String, roomId: Int, title: String?, instruction: String): ApiResult<OkOut> =
        aiWriteChannel<OkOut>("/api/channels/$roomId/ai/write", "POST", jsonOf(AiWriteReq(instruction, title)), token, true)

    suspend fun createChannelInvite(token: String, roomId: Int, req: CreateInviteReq): ApiResult<ChannelInviteOut> =
        createChannelInviteRequest("/api/channels/$roomId/invites", "POST", jsonOf(req), token, true)

    suspend fun redeemChannelInvite(token: String, inviteToken: String): ApiResult<RedeemChannelOut> = io {
        redeemChannelInviteRequest("/api/channels/invites/redeem", "POST", jsonOf(RedeemChannelReq(inviteToken)), token, true)
    }

    suspend fun applyChannel(token: String, req: ChannelApplyReq): ApiResult<ChannelApplicationOut> =
        applyChannelRequest("/api/channels/applications", "POST", jsonOf(req), token, true)

    suspend fun myChannelApplications(token: String): ApiResult<ChannelApplicationListOut> = io {
        myChannelApplicationsRequest("/api/channels/applications", "GET", null, token, true)
    }

    // ---- 帖子 ----
    suspend fun getPost(token: String, messageId: Int): ApiResult<PostOut> =
        postRequest("/api/posts/$messageId", "GET", null, token, true)

    suspend fun updatePost(token: String, messageId: Int, body: String): ApiResult<OkOut> = io {
        p8SuperUpdatePostRequest("/api/posts/$messageId", "PUT", jsonOf(PostBodyReq(body)), token, true)
    }

    suspend fun deletePost(token: String, messageId: Int): ApiResult<OkOut> =
        deletePostRequest("/api/posts/$messageId", "DELETE", null, token, true)

    suspend fun reportPost(token: String, messageId: Int, reason: String): ApiResult<OkOut> = io {
        reportPostRequest("/api/posts/$messageId/report", "POST", jsonOf(ReportReq(reason)), token, true)
    }

    suspend fun aiOrganizePost(token: String, messageId: Int, instruction: String): ApiResult<OkOut> =
        aiOrganizePostRequest("/api/posts/$messageId/ai/organize", "POST", jsonOf(AiWriteReq(instruction)), token, true)

    suspend fun aiSummaryPost(token: String, messageId: Int): ApiResult<AiSummaryOut> =
        aiSummaryPost<AiSummaryOut>("/api/posts/$messageId/ai/summary", "POST", null, token, true)

    suspend fun likePost(token: String, messageId: Int): ApiResult<PostActionOut> = likePostRequest(messageId, token)

    /**
     * Favoriting and removeFavorite share one path and differ only by POST versus DELETE.
     */
    suspend fun favoritePost(token: String, messageId: Int): ApiResult<PostActionOut> =
        request("/api/posts/$messageId/favorite", "POST", null, token)

    suspend fun pinPost(token: String, messageId: Int): ApiResult<PostActionOut> =
        pinPostRequest("/api/posts/$messageId/pin", "POST", null, token, true)

    suspend fun removeFavorite(token: String, messageId: Int): ApiResult<OkOut> =
        request("/api/posts/$messageId/favorite", "DELETE", null, token)

    suspend fun favoritePosts(token: String): ApiResult<FavoritePostListOut> =
        request("/api/favorites", "GET", null, token)

    suspend fun postComments(token: String, messageId: Int, before: Int? = null): ApiResult<CommentPageOut> = io {
        postCommentsRequest("/api/posts/$messageId/comments" + (before?.let { "?before=$it" } ?: ""), "GET", null, token, true)
    }

    suspend fun addPostComment(token: String, messageId: Int, text: String): ApiResult<CommentCreateOut> =
        addPostCommentRequest("/api/posts/$messageId/comments", "POST", jsonOf(PostBodyReq(text)), token, true)

    suspend fun deletePostComment(token: String, messageId: Int, commentId: Int): ApiResult<OkOut> =
        deletePostCommentRequest("/api/posts/$messageId/comments/$commentId", "DELETE", null, token, true)

    // ---- AI 角色、记忆与任务 ----
    suspend fun aiRoles(token: String): ApiResult<AiRoleListOut> =
        aiRolesRequest("/api/ai/roles", "GET", null, token, true)

    suspend fun createAiRole(token: String, req: CreateAiRoleReq): ApiResult<AiRoleOut> =
        createAiRoleRequest("/api/ai/roles", "POST", jsonOf(req), token, true)

    suspend fun updateAiRole(token: String, roleId: Int, req: UpdateAiRoleReq): ApiResult<AiRoleOut> = io {
        updateAiRoleRequest("/api/ai/roles/$roleId", "PATCH", jsonOf(req), token, true)
    }

    suspend fun deleteAiRole(token: String, roleId: Int): ApiResult<OkOut> =
        deleteAiRoleRequest("/api/ai/roles/$roleId", "DELETE", null, token, true)

    suspend fun listMemory(token: String, roleId: Int): ApiResult<MemoryListOut> = io {
        listMemoryRequest("/api/ai/roles/$roleId/memory", "GET", null, token, true)
    }

    suspend fun confirmMemory(token: String, roleId: Int, itemId: Int): ApiResult<OkOut> =
        confirmMemoryRequest("/api/ai/roles/$roleId/memory/$itemId/confirm", "POST", null, token, true)

    suspend fun deleteMemory(token: String, roleId: Int, itemId: Int): ApiResult<OkOut> =
        deleteMemoryRequest("/api/ai/roles/$roleId/memory/$itemId", "DELETE", null, token, true)

    suspend fun listAiTasks(token: String, roleId: Int, limit: Int = 50): ApiResult<TaskListOut> =
        listAiTasksRequest(roleId, token, limit = limit)

    suspend fun toggleAiTask(token: String, roleId: Int, taskId: Int): ApiResult<OkOut> = io {
        toggleAiTaskRequest("/api/ai/tasks/$taskId/toggle", "POST", null, token, true)
    }

    suspend fun deleteAiTask(token: String, roleId: Int, taskId: Int): ApiResult<OkOut> =
        deleteAiTaskRequest("/api/ai/tasks/$taskId", "DELETE", null, token, true)

    // ---- 站内信与通知 ----
    suspend fun listMail(token: String): ApiResult<MailListOut> = io {
        listMailRequest("/api/mail", "GET", null, token, true)
    }

    suspend fun deleteMail(token: String, mailId: Int): ApiResult<OkOut> =
        deleteMailRequest("/api/mail/$mailId", "DELETE", null, token, true)

    /** ids 为空表示全部已读。 */
    suspend fun markMailRead(token: String, ids: List<Int>): ApiResult<OkOut> =
        MarkMailReadRequest.request("/api/mail/read", "POST", jsonOf(MailReadReq(ids)), token, true)

    suspend fun getNotifications(token: String, cursor: Int? = null, limit: Int = 20): ApiResult<NotificationListOut> = io {
        // limit always comes first, so the cursor is joined with "&"; for example, cursor 40 gives
        // ?limit=20&before=40.
        getNotificationsRequest("/api/notifications?limit=$limit" + (cursor?.let { "&before=$it" } ?: ""), "GET", null, token, true)
    }

    /**
     * An explicit id list and all = true target the same endpoint; markAllNotificationsReadAlt
     * uses a separate read-all path with no body.
     */
    suspend fun markNotificationsRead(token: String, ids: List<Int>): ApiResult<OkOut> =
        MarkNotificationsReadRequest.request("/api/notifications/read", "POST", jsonOf(NotifReadReq(ids)), token, true)

    suspend fun markAllNotificationsRead(token: String): ApiResult<OkOut> =
        MarkNotificationsReadRequest.request("/api/notifications/read", "POST", jsonOf(NotifReadReq(all = true)), token, true)

    suspend fun markAllNotificationsReadAlt(token: String): ApiResult<OkOut> =
        MarkAllNotificationsReadAltRequest.request("/api/notifications/read-all", "POST", null, token, true)

    // ---- 治理 ----
    suspend fun governanceMine(token: String): ApiResult<LedgerListOut> =
        governanceMineRequest("/api/governance/mine", "GET", null, token, true)

    suspend fun governanceAppeals(token: String): ApiResult<AppealListOut> =
        governanceAppealsRequest("/api/governance/appeals", "GET", null, token, true)

    suspend fun submitAppeal(token: String, ledgerId: Int, statement: String): ApiResult<OkOut> = io {
        submitAppealRequest("/api/governance/appeals", "POST", jsonOf(AppealReq(ledgerId, statement)), token, true)
    }

    // ---- 语音通话 ----
    suspend fun startVoiceCall(token: String, roomId: Int, pub: String): ApiResult<VoiceCallOut> =
        request("/api/voice/calls", "POST", jsonOf(VoiceStartReq(roomId, pub)), token)

    suspend fun acceptVoiceCall(token: String, callId: String, pub: String): ApiResult<VoiceCallOut> = io {
        // callId is a free-form string, so it is encoded to keep any slash or space inside a
        // single path segment.
        acceptVoiceCallRequest("/api/voice/calls/${enc(callId)}/accept", "POST", jsonOf(VoicePubReq(pub)), token, true)
    }

    suspend fun rejectVoiceCall(token: String, callId: String): ApiResult<OkOut> = withContext(Dispatchers.IO) {
        rejectVoiceCallRequest("/api/voice/calls/${enc(callId)}/reject", "POST", null, token, true)
    }

    suspend fun hangupVoiceCall(token: String, callId: String): ApiResult<OkOut> =
        hangupVoiceCallRequest("/api/voice/calls/${enc(callId)}/hangup", "POST", null, token, true)

    // ---- 媒体 ----
    suspend fun uploadMedia(token: String, bytes: ByteArray, filename: String, mimeType: String): ApiResult<MediaOut> = io {
        // The multipart upload blocks, so it runs inside io; the token here is non-null and is
        // always sent.
        p8SuperUploadMediaRequest(mimeType, filename, bytes, token)
    }
}
