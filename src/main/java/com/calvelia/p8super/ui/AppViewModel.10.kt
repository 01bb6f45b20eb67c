package com.calvelia.p8super.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvelia.p8super.data.AiAskOut
import com.calvelia.p8super.data.AiSummaryOut
import com.calvelia.p8super.data.AskIn
import com.calvelia.p8super.data.CommentIn
import com.calvelia.p8super.data.CommentOut
import com.calvelia.p8super.data.PostActionOut
import com.calvelia.p8super.data.PostBriefOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.data.RoomOut
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 全局 UI 状态。
 */
class AppViewModel : ViewModel() {
    // ---- 分区数据 ----
    private val _chatRoom = MutableStateFlow<RoomOut?>(null)
    private val _posts = MutableStateFlow<List<PostBriefOut>>(emptyList())

    private val _currentPost = MutableStateFlow<PostOut?>(null)

    // ---------------- 帖子评论列表 ----------------
    private val _postComments = MutableStateFlow<List<CommentOut>>(emptyList())
    private val _commentsLoading = MutableStateFlow(false)
    private val _commentsHasMore = MutableStateFlow(false)
    private val _commentSending = MutableStateFlow(false)
    private val _postCommentError = MutableStateFlow<String?>(null)
    private var commentsNextCursor: Int? = null

    // ---------------- AI 总结 / 问答 / 帖子导读 ----------------
    private val _roomSummary = MutableStateFlow<AiSummaryOut?>(null)
    private val _roomSummaryLoading = MutableStateFlow(false)
    private val _roomSummaryError = MutableStateFlow<String?>(null)
    private val _roomAsk = MutableStateFlow<AiAskOut?>(null)
    private val _roomAsking = MutableStateFlow(false)
    private val _roomAskError = MutableStateFlow<String?>(null)
    private val _postGuide = MutableStateFlow<AiSummaryOut?>(null)
    private val _postGuideLoading = MutableStateFlow(false)
    private val _postGuideError = MutableStateFlow<String?>(null)

    fun openPost(messageId: Int, onError: (String) -> Unit) {
        // Without a token nothing is reset and the previous post state stays.
        val t = token() ?: return

        // 切帖子时重置评论状态，避免旧评论闪现
        _postComments.value = emptyList()
        // The cursor is reset along with the list, so paging for the new post cannot reuse the old
        // post's cursor.
        commentsNextCursor = null
        _commentsHasMore.value = false
        _postCommentError.value = null
        _postGuide.value = null
        _postGuideError.value = null

        viewModelScope.launch {
            runCatching { apiCall { postApi.getOne(t, messageId) } }
                .onSuccess { _currentPost.value = it }
                .onFailure { e -> onError(mapApiError(e)) }
        }
    }

    fun closePost() {
        // This clears the same comment and guide state as openPost, and also drops the current
        // post.
        _currentPost.value = null
        _postComments.value = emptyList()
        commentsNextCursor = null
        _commentsHasMore.value = false
        _postCommentError.value = null
        _postGuide.value = null
        _postGuideError.value = null
    }

    /** 将后端/上游 AI 错误转换成小白用户能读懂的中文提示 */
    private fun friendlyAiError(raw: String): String {
        val s = raw.lowercase()
        return when {
            // Checks run in order on the lowercased text and the first match wins. Text that
            // contains both a rate hint and "invalid" gets the rate-limit message.
            s.contains("429") || s.contains("too many") || s.contains("rate") ->
                "AI 总结太频繁了，请稍后再试"
            s.contains("502") || s.contains("503") || s.contains("504") ||
                s.contains("bad gateway") ->
                "AI 服务暂时不可用，请稍后重试"
            s.contains("422") || s.contains("invalid") ->
                "问题格式不正确，请调整后重试"
            // This is reached only when none of the substring checks matched.
            raw.isBlank() -> "AI 暂时没有返回结果，请重试"
            else -> "AI 请求失败：$raw"
        }
    }

    fun summarizeRoom() {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        // A second tap while loading is ignored before the group check runs, so it posts no
        // notice.
        if (_roomSummaryLoading.value) return

        if (room.type != "group") {
            postNotice("只有群聊可以使用 AI 总结")
            return
        }

        // The old result and error are cleared before the request, so the UI shows only the
        // loading state.
        _roomSummaryLoading.value = true
        _roomSummaryError.value = null
        _roomSummary.value = null

        viewModelScope.launch {
            runCatching { apiCall { aiApi.summarizeRoom(t, room.roomId) } }
                .onSuccess { out ->
                    _roomSummary.value = out.copy(summary = out.summary.ifBlank { "（AI 没有输出结果，请重试）" })
                    _roomSummaryLoading.value = false
                }
                .onFailure { e ->
                    _roomSummaryError.value = friendlyAiError(mapApiError(e))
                    _roomSummaryLoading.value = false
                }
        }
    }

    /**
     * This does not cancel a request in flight. Its result or error is still written when it
     * finishes.
     */
    fun clearRoomSummary() {
        _roomSummary.value = null
        _roomSummaryError.value = null
        _roomSummaryLoading.value = false
    }

    fun askRoomAi(question: String) {
        val t = token() ?: return
        val room = _chatRoom.value ?: return
        if (room.type != "group") {
            postNotice("只有群聊可以问 AI")
            return
        }
        // The text is trimmed, then cut to 500 chars, before the blank check. Whitespace-only
        // input is rejected, and longer questions are sent truncated.
        val q = question.trim().take(500)
        if (q.isBlank()) {
            _roomAskError.value = "请输入问题（1..500 字）"
            return
        }
        // The busy check comes after validation, so an empty question still shows its error while
        // a request is in flight.
        if (_roomAsking.value) return

        _roomAsking.value = true
        _roomAskError.value = null
        _roomAsk.value = null

        viewModelScope.launch {
            runCatching { apiCall { aiApi.askRoom(t, room.roomId, AskIn(question = q)) } }
                .onSuccess { out ->
                    _roomAsk.value = out.copy(answer = out.answer.ifBlank { "（AI 没有输出结果，请重试）" })
                    _roomAsking.value = false
                }
                .onFailure { e ->
                    _roomAskError.value = friendlyAiError(mapApiError(e))
                    _roomAsking.value = false
                }
        }
    }

    fun clearRoomAsk() {
        _roomAsk.value = null
        _roomAskError.value = null
        _roomAsking.value = false
    }

    fun summarizePost(messageId: Int) {
        val t = token() ?: return
        if (_postGuideLoading.value) return

        _postGuideLoading.value = true
        _postGuideError.value = null
        _postGuide.value = null

        viewModelScope.launch {
            runCatching { apiCall { aiApi.summarizePost(t, messageId) } }
                .onSuccess { out ->
                    _postGuide.value = out.copy(summary = out.summary.ifBlank { "（AI 没有输出结果，请重试）" })
                    _postGuideLoading.value = false
                }
                .onFailure { e ->
                    _postGuideError.value = friendlyAiError(mapApiError(e))
                    _postGuideLoading.value = false
                }
        }
    }

    fun clearPostGuide() {
        _postGuide.value = null
        _postGuideError.value = null
        _postGuideLoading.value = false
    }

    // ---------------- 订阅状态 ----------------
    private val _subscribedChannelIds = MutableStateFlow<Set<Int>>(emptySet())
    private var subscriptionsLoadedOnce = false

    fun loadSubscriptions() {
        if (subscriptionsLoadedOnce) return
        val t = token() ?: return

        viewModelScope.launch {
            runCatching { apiCall { roomsApi.subscriptions(t) } }
                .onSuccess { list ->
                    _subscribedChannelIds.value = list.map { it.roomId }.toSet()
                    // The flag is set only on success, so a failed load can be retried. Calls made
                    // before the first load finishes each launch their own request.
                    subscriptionsLoadedOnce = true
                }
                .onFailure { e ->
                    // 列表失败不阻塞主流程；显示一条轻提示即可
                    postNotice("无法读取订阅状态（${mapApiError(e)}）")
                }
        }
    }

    fun toggleSubscribe(roomId: Int) {
        val t = token() ?: return
        val isSubscribed = _subscribedChannelIds.value.contains(roomId)
        // The direction comes from the local set at tap time. The final set follows
        // out.subscribed, not the requested direction.
        val nextSubscribed = !isSubscribed

        viewModelScope.launch {
            runCatching {
                apiCall {
                    if (nextSubscribed) api.subscribe(t, roomId) else api.unsubscribe(t, roomId)
                }
            }.onSuccess { out ->
                _subscribedChannelIds.value = if (out.subscribed) {
                    _subscribedChannelIds.value + roomId
                } else {
                    _subscribedChannelIds.value - roomId
                }
            }.onFailure { e ->
                postNotice("操作失败（${mapApiError(e)}）")
            }
        }
    }

    // ---------------- 帖子点赞 / 收藏 / 置顶 ----------------

    private fun applyPostAction(
        messageId: Int,
        isLike: Boolean = false,
        isFavorite: Boolean = false,
        isPinned: Boolean = false,
        out: PostActionOut,
    ) {
        // The detail view only changes if it still shows this post. A response that arrives after
        // the user has switched posts is not applied there.
        _currentPost.update { cur ->
            if (cur != null && cur.messageId == messageId) {
                cur.copy(
                    liked = if (isLike) (out.liked ?: !cur.liked) else cur.liked,
                    likeCount = if (isLike) out.likeCount ?: (cur.likeCount + (if (out.liked ?: !cur.liked) 1 else -1)).coerceAtLeast(0) else cur.likeCount,
                    favorited = if (isFavorite) (out.favorited ?: !cur.favorited) else cur.favorited,
                    favoriteCount = if (isFavorite) out.favoriteCount ?: (cur.favoriteCount + (if (out.favorited ?: !cur.favorited) 1 else -1)).coerceAtLeast(0) else cur.favoriteCount,
                    pinned = if (isPinned) (out.pinned ?: !cur.pinned) else cur.pinned,
                    commentCount = out.commentCount ?: cur.commentCount,
                )
            } else cur
        }

        // The list copy is updated on its own, so the list stays in step even when the detail view
        // shows another post.
        _posts.update { list ->
            list.map { p ->
                if (p.messageId != messageId) p else {
                    p.copy(
                        liked = if (isLike) (out.liked ?: !p.liked) else p.liked,
                        likeCount = if (isLike) out.likeCount ?: (p.likeCount + (if (out.liked ?: !p.liked) 1 else -1)).coerceAtLeast(0) else p.likeCount,
                        favorited = if (isFavorite) (out.favorited ?: !p.favorited) else p.favorited,
                        favoriteCount = if (isFavorite) out.favoriteCount ?: (p.favoriteCount + (if (out.favorited ?: !p.favorited) 1 else -1)).coerceAtLeast(0) else p.favoriteCount,
                        pinned = if (isPinned) (out.pinned ?: !p.pinned) else p.pinned,
                        commentCount = out.commentCount ?: p.commentCount,
                    )
                }
            }
        }
    }

    fun togglePostLike(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            runCatching { apiCall { postApi.like(t, messageId) } }
                .onSuccess { out -> applyPostAction(messageId, isLike = true, out = out) }
                .onFailure { e -> postNotice(mapApiError(e)) }
        }
    }

    fun togglePostFavorite(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            runCatching { apiCall { postApi.favorite(t, messageId) } }
                .onSuccess { out -> applyPostAction(messageId, isFavorite = true, out = out) }
                .onFailure { e -> postNotice(mapApiError(e)) }
        }
    }

    fun togglePostPin(messageId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            runCatching { apiCall { postApi.pin(t, messageId) } }
                .onSuccess { out -> applyPostAction(messageId, isPinned = true, out = out) }
                .onFailure { e -> postNotice(mapApiError(e)) }
        }
    }

    // ---------------- 评论 ----------------

    fun loadComments(messageId: Int, reset: Boolean = true) {
        val t = token() ?: return
        // One loading flag guards both the first page and later pages, so they never run at the
        // same time.
        if (_commentsLoading.value) return

        if (reset) {
            _postComments.value = emptyList()
            commentsNextCursor = null
            _commentsHasMore.value = false
        }

        _commentsLoading.value = true
        _postCommentError.value = null

        viewModelScope.launch {
            // This always asks for the first page (cursor = null) and replaces the list with it,
            // whatever reset is.
            runCatching { apiCall { postApi.listComments(t, messageId, limit = 20, cursor = null) } }
                .onSuccess { page ->
                    _postComments.value = page.items
                    commentsNextCursor = page.nextCursor
                    _commentsHasMore.value = page.items.size >= 20
                    _commentsLoading.value = false
                }
                .onFailure { e ->
                    _postCommentError.value = mapApiError(e)
                    _commentsLoading.value = false
                }
        }
    }

    fun loadMoreComments(messageId: Int) {
        val t = token() ?: return
        if (_commentsLoading.value || !_commentsHasMore.value) return
        // Prefer the server cursor, then fall back to the id of the last loaded comment. With
        // neither, there is nothing to page from, so it returns without setting the loading flag.
        val cursor = commentsNextCursor ?: _postComments.value.lastOrNull()?.id ?: return
        _commentsLoading.value = true

        viewModelScope.launch {
            runCatching { apiCall { postApi.listComments(t, messageId, limit = 20, cursor = cursor) } }
                .onSuccess { page ->
                    _postComments.value = _postComments.value + page.items
                    commentsNextCursor = page.nextCursor
                    // A page is treated as "maybe more" when it is full (20 items). If the last
                    // page is exactly full, one extra request runs and comes back short, which
                    // ends paging.
                    _commentsHasMore.value = page.items.size >= 20
                    _commentsLoading.value = false
                }
                .onFailure { e ->
                    _postCommentError.value = mapApiError(e)
                    _commentsLoading.value = false
                }
        }
    }

    fun addPostComment(messageId: Int, body: String) {
        val t = token() ?: return
        val text = body.trim()
        // Empty input, or a send already in progress, returns silently without an error.
        if (text.isEmpty() || _commentSending.value) return

        _commentSending.value = true
        _postCommentError.value = null

        viewModelScope.launch {
            runCatching { apiCall { postApi.comment(t, messageId, CommentIn(body = text)) } }
                .onSuccess { c ->
                    _postComments.value = listOf(c) + _postComments.value
                    updatePostCommentCount(messageId, count = 1, add = true)
                    _commentSending.value = false
                }
                .onFailure { e ->
                    _postCommentError.value = mapApiError(e)
                    _commentSending.value = false
                }
        }
    }

    fun deletePostComment(messageId: Int, commentId: Int) {
        val t = token() ?: return
        viewModelScope.launch {
            runCatching { apiCall { postApi.deleteComment(t, messageId, commentId) } }
                .onSuccess {
                    // The comment is removed locally only after the server confirms the delete.
                    _postComments.value = _postComments.value.filter { it.id != commentId }
                    // The count argument is ignored here, because keepMinusOne takes priority.
                    updatePostCommentCount(messageId, count = 0, add = false, keepMinusOne = true)
                }
                .onFailure { e ->
                    _postCommentError.value = mapApiError(e)
                }
        }
    }

    // keepMinusOne：减一（不低于 0）；add：在原值上加 count；否则直接设为 count
    private fun updatePostCommentCount(
        messageId: Int,
        count: Int,
        add: Boolean,
        keepMinusOne: Boolean = false,
    ) {
        _currentPost.update { cur ->
            if (cur != null && cur.messageId == messageId) {
                val newCount = when {
                    keepMinusOne -> (cur.commentCount - 1).coerceAtLeast(0)
                    // For example, add with count 1 on a current count of 4 gives 5.
                    add -> count + cur.commentCount
                    else -> count
                }
                cur.copy(commentCount = newCount)
            } else cur
        }
        _posts.update { list ->
            list.map { p ->
                if (p.messageId != messageId) p else {
                    val newCount = when {
                        keepMinusOne -> (p.commentCount - 1).coerceAtLeast(0)
                        add -> count + p.commentCount
                        else -> count
                    }
                    p.copy(commentCount = newCount)
                }
            }
        }
    }
}
