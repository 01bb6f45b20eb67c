/*
 * Supplies MainFlow with the community tab body and the community overlays. Both read view-model
 * flows and send every user action back to AppViewModel. An overlay appears when its flow
 * (openChannel, favoritesOpen, currentPost, applyOpen, inviteSetupOpen) becomes non-null or true,
 * and closes through the matching close call. Because later overlays draw over earlier ones, an
 * open post covers both the channel's post list and favorites, and the apply and invite dialogs
 * sit on top. ChannelPosts and PostReader are the two page bodies.
 */
package com.calvelia.p8super

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calvelia.p8super.data.ChannelOut
import com.calvelia.p8super.data.PostOut
import com.calvelia.p8super.ui.AppViewModel
import com.calvelia.p8super.ui.ChannelApplyDialog
import com.calvelia.p8super.ui.ChannelInviteDialog
import com.calvelia.p8super.ui.CommunityScreen
import com.calvelia.p8super.ui.FavoritesScreen
import com.calvelia.p8super.ui.InviteCodeDialog
import com.calvelia.p8super.ui.PostListScreen
import com.calvelia.p8super.ui.PostReaderScreen
import com.calvelia.p8super.ui.SendInvitePickerDialog

// —— 根界面的社区页与频道 / 帖子 / 申请 / 邀请 / 收藏各层 ——

/** Tab.COMMUNITY body; 「管理频道」opens the channel-invite redeem dialog (paste a code or link). */
@Composable
internal fun CommunityTab(vm: AppViewModel) {
    val channels by vm.channels.collectAsState()
    val error by vm.communityError.collectAsState()
    val loading by vm.communityLoading.collectAsState()
    val subscribedIds by vm.subscribedChannelIds.collectAsState()
    var redeemOpen by remember { mutableStateOf(false) }
    // A channel counts as subscribed if its roomId appears in subscribedIds, even when its own
    // flag is false. This mapping only ever sets the flag and never clears it. The pinned set
    // comes from each channel's own pinned flag.
    CommunityScreen(
        channels = channels.map { if (it.roomId in subscribedIds) it.copy(subscribed = true) else it },
        subscribedOnly = loading, error = error,
        onOpen = { vm.openChannel(it) }, onOpenAssistant = { vm.openAssistantChat() },
        onApplyChannel = { vm.openApply() }, onRefresh = { vm.loadChannels() },
        onManage = { redeemOpen = true },
        pinnedRoomIds = channels.filter { it.pinned }.map { it.roomId }.toSet(),
        onSelect = { vm.toggleChannelPin(it) },
    )
    // The dialog gets the result first; on success the channel list is then reloaded so the newly
    // joined channel appears.
    if (redeemOpen) {
        InviteCodeDialog(onDismiss = { redeemOpen = false }, onSubmit = { token, done ->
            vm.redeemChannelInvite(token) { ok, err -> done(ok, err); if (ok) vm.loadChannels() }
        })
    }
}

/** Overlays: the open channel's posts, favorites, the open post, the apply and invite dialogs. */
@Composable
internal fun CommunityOverlays(vm: AppViewModel) {
    val openChannel by vm.openChannel.collectAsState()
    val currentPost by vm.currentPost.collectAsState()
    val applyOpen by vm.applyOpen.collectAsState()
    val inviteSetupOpen by vm.inviteSetupOpen.collectAsState()
    val favoritesOpen by vm.favoritesOpen.collectAsState()
    val friends by vm.friends.collectAsState()
    val rooms by vm.rooms.collectAsState()
    // Group rooms are reduced to (id, name) pairs, shared by the apply dialog and the invite
    // dialog.
    val groups = rooms.filter { it.type == "group" }.map { it.id to it.name }

    // The channel page is composed first, so favorites and an opened post draw over it.
    openChannel?.let { ch -> Page(onBack = { vm.closeChannel() }) { ChannelPosts(vm, ch) } }
    if (favoritesOpen) {
        val favs by vm.favoritePosts.collectAsState()
        val favLoading by vm.favoritesLoading.collectAsState()
        val favError by vm.favoritesError.collectAsState()
        Page(onBack = { vm.closeFavorites() }) { FavoritesScreen(
            posts = favs, loading = favLoading, error = favError,
            onBack = { vm.closeFavorites() }, onRefresh = { vm.loadFavorites() },
            onOpen = { vm.openFavoritePost(it) }, onRemove = { vm.removeFavorite(it) },
        ) }
    }
    // Composed after favorites, so a post opened from the favorites list covers that list.
    currentPost?.let { p -> Page(onBack = { vm.closePost() }) { PostReader(vm, p) } }
    if (applyOpen) {
        val apps by vm.channelApps.collectAsState()
        val applyErr by vm.applyErr.collectAsState()
        ChannelApplyDialog(
            applications = apps, groups = groups, errorText = applyErr,
            onDismiss = { vm.closeApply() },
            onSubmit = { title, purpose, kind, targetRoomId, done -> vm.applyChannel(title, purpose, kind, targetRoomId, done) },
        )
    }
    // The invite dialog needs an open channel; while none is open, inviteSetupOpen being true
    // shows nothing. AI friends are left out of the invite targets.
    if (inviteSetupOpen) {
        val invite by vm.channelInvite.collectAsState()
        openChannel?.let { ch ->
            ChannelInviteDialog(
                channelName = ch.name, invite = invite,
                friends = friends.filter { it.kind != "ai" }.map { it.accountId to it.displayLabel }, groups = groups,
                onGenerate = { audience, accountId, groupId, maxUses ->
                    vm.createChannelInvite(ch.roomId, audience, accountId, groupId, maxUses)
                },
                onDismiss = { vm.clearChannelInvite() },
            )
        }
    }
}

/**
 * Body of the channel page. The posts and their paging come from view-model flows, while the
 * per-channel invite code and expiry are looked up by roomId in maps. The announcement panel's
 * open or closed state is kept locally.
 */
@Composable
private fun ChannelPosts(vm: AppViewModel, ch: ChannelOut) {
    val posts by vm.posts.collectAsState()
    val loading by vm.postsLoading.collectAsState()
    val hasMore by vm.postsHasMore.collectAsState()
    val subscribedIds by vm.subscribedChannelIds.collectAsState()
    val inviteCodes by vm.inviteCodes.collectAsState()
    val inviteExpiries by vm.inviteExpiries.collectAsState()
    val friends by vm.friends.collectAsState()
    val rooms by vm.rooms.collectAsState()
    var pickerOpen by remember { mutableStateOf(false) }
    // Keyed on roomId, so the announcement panel starts closed every time a different channel is
    // opened.
    var noticeShown by remember(ch.roomId) { mutableStateOf(false) }
    val ctx = LocalContext.current
    // While the panel is open, the notice is the announcement of the matching room in rooms; if
    // that is blank or the room is missing, a fallback text is shown. While the panel is closed
    // the notice is null.
    PostListScreen(
        channelName = ch.name, posts = posts, error = null,
        onBack = { vm.closeChannel() }, onOpen = { vm.openPost(it.messageId) },
        canInvite = ch.canInvite, onInvite = { vm.loadFriends(); pickerOpen = true },
        canPost = ch.canPost,
        notice = if (noticeShown) rooms.firstOrNull { it.id == ch.roomId }?.announcement?.takeIf { it.isNotBlank() } ?: "暂无公告" else null,
        onNoticeClick = { noticeShown = !noticeShown },
        isLoadingMore = loading, canLoadMore = hasMore, onLoadMore = { vm.loadMorePosts(ch.roomId) },
        inviteCode = inviteCodes[ch.roomId], inviteExpiresAt = inviteExpiries[ch.roomId],
        onGenerateInvite = { vm.generateChannelInviteCode(ch.roomId) },
        onCopyInvite = { code ->
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("invite", code))
            vm.showNotice("邀请码已复制")
        },
        onInviteReset = { vm.openInviteSetup(ch.roomId) },
        canGenerateInvite = ch.canInvite, onConfirmInvite = { vm.openInviteSetup(ch.roomId) },
        onCreate = { body, done -> vm.createPost(ch.roomId, body) { ok, msg -> done(ok); vm.showNotice(msg) } },
        highlight = ch.roomId in subscribedIds, showSubscribe = true, onSubscribe = { vm.toggleSubscribe(ch.roomId) },
        canLeave = ch.canLeave, onLeaveChannel = { vm.leaveChannel(ch.roomId) },
        onAiWrite = { vm.aiWriteChannel(ch.roomId, null, it) },
    )
    // The picker closes before the invite is sent, so a slow send cannot leave it open.
    if (pickerOpen) {
        SendInvitePickerDialog(friends, onDismiss = { pickerOpen = false }, onPick = { f ->
            pickerOpen = false
            vm.sendChannelInviteToFriend(f.accountId, ch.roomId, ch.name)
        })
    }
}

/**
 * Body of the post page. The like, favorite, comment counts and permission flags come from the
 * PostOut passed in, so they change only when the view model replaces currentPost. Comments, the
 * AI guide and subscription state come from their own flows.
 */
@Composable
private fun PostReader(vm: AppViewModel, p: PostOut) {
    val comments by vm.postComments.collectAsState()
    val commentsLoading by vm.commentsLoading.collectAsState()
    val hasMore by vm.commentsHasMore.collectAsState()
    val sending by vm.commentSending.collectAsState()
    val commentsError by vm.postCommentError.collectAsState()
    val subscribedIds by vm.subscribedChannelIds.collectAsState()
    val guide by vm.postGuide.collectAsState()
    val guideLoading by vm.postGuideLoading.collectAsState()
    val guideError by vm.postGuideError.collectAsState()
    // Keyed on messageId, so comments load once per opened post and again when a different post
    // replaces it.
    LaunchedEffect(p.messageId) { vm.loadComments(p.messageId) }
    PostReaderScreen(
        post = p, onBack = { vm.closePost() },
        isOwner = p.canManage,
        onSaveEdit = { body, done -> vm.updatePost(p.messageId, body, done) },
        onAiPolish = { vm.aiOrganizePost(p.messageId, it) },
        onDelete = { vm.deletePost(p.messageId) },
        canReport = !p.canManage, onReport = { vm.reportPost(p.messageId, it) },
        liked = p.liked, likeCount = p.likeCount, favorited = p.favorited, favoriteCount = p.favoriteCount,
        commentCount = p.commentCount,
        following = p.roomId in subscribedIds, showFollow = true,
        onToggleLike = { vm.togglePostLike(p.messageId) }, onToggleFavorite = { vm.togglePostFavorite(p.messageId) },
        onToggleFollow = { vm.toggleSubscribe(p.roomId) },
        comments = comments, commentsLoading = commentsLoading, hasMoreComments = hasMore,
        sendingComment = sending, commentsError = commentsError,
        onLoadMoreComments = { vm.loadMoreComments(p.messageId) }, onSendComment = { vm.addPostComment(p.messageId, it) },
        aiSummary = guide, aiSummaryLoading = guideLoading, aiSummaryError = guideError,
        onRequestAiSummary = { vm.summarizePost(p.messageId) }, onDismissAiSummary = { vm.clearPostGuide() },
        canPin = p.canPin, onTogglePin = { vm.togglePostPin(p.messageId) },
        onDeleteComment = { vm.deletePostComment(p.messageId, it.id) },
    )
}
