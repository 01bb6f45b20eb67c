/*
 * Builds the group members bottom sheet and its three confirmation dialogs. MembersSheet keeps all
 * UI state in remembered MutableState values, derives the viewer, ownership and the sectioned
 * entry list from members, and hands everything to the MembersSheetContent class. That class's
 * Content switches between a member list page and an invite-friends page through the shared mode
 * state. The owner-related buttons in the sheet only set flags such as claimConfirm, transferOpen
 * or relinquishConfirm; MembersSheet then shows the matching AlertDialog, and that dialog's
 * buttons call the owner callbacks. Helper functions group, key and sort members and draw rows and
 * letter avatars.
 */
package com.calvelia.p8super.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.calvelia.p8super.data.AiRoleOut
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelia.p8super.data.MemberOut
import com.calvelia.p8super.i18n.LText
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import com.calvelia.p8super.data.FriendOut

/**
 * Body of the transfer-ownership dialog: a radio-style list of candidates in which the row whose
 * accountId equals transferTarget shows as selected. With no candidates it shows only a notice.
 */
@Composable
private fun MembersSheetContent(
    transferCandidates: List<MemberOut>,
    transferTarget: MutableState<Int?>,
) {
    Column {
        LText(
            "选择新的群主（仅群内人类成员；转让后你将变为普通成员）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
        )
        Spacer(Modifier.height(6.dp))
        if (transferCandidates.isEmpty()) {
            LText("群内没有其他人类成员可转让", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        } else {
            // 可滚动 LazyColumn，视口限高 240dp。
            LazyColumn(
                modifier = Modifier.heightIn(max = 240.dp),
            ) {
                // Candidates from transferCandidates always have an accountId, so when
                // MembersSheet passes them in, the key never falls back to displayName.
                items(transferCandidates, key = { it.accountId?.toString() ?: it.displayName }) { m ->
                    val sel = transferTarget.value == m.accountId
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clickable(onClick = MembersSheetSelectTarget(m, transferTarget))
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A filled circle marks the chosen candidate and a hollow one marks the
                        // rest; while transferTarget is null no row is marked, because every
                        // candidate has a non-null accountId.
                        LText(if (sel) "●" else "○", color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(m.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** Content of the members bottom sheet: the member list mode and the invite-friends mode. */
private class MembersSheetContent(
    private val hasOwner: Boolean,
    private val selfMember: MemberOut?,
    private val memberListState: LazyListState,
    private val entries: List<MemberEntry>,
    private val mentions: List<Int>,
    private val onToggleMention: (Int) -> Unit,
    private val canManageRoles: Boolean,
    private val onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
    private val canInviteFriends: Boolean,
    private val selfIsOwner: Boolean,
    private val friends: List<FriendOut>,
    private val memberAccountIds: Set<Int>,
    private val mode: MutableState<MemberSheetMode>,
    private val claimConfirm: MutableState<Boolean>,
    private val humanMemberCount: Int,
    private val query: MutableState<String>,
    private val canAddMyAi: Boolean,
    private val onAddAi: () -> Unit,
    private val inviteQuery: MutableState<String>,
    private val picked: MutableState<Set<Int>>,
    private val transferTarget: MutableState<Int?>,
    private val transferOpen: MutableState<Boolean>,
    private val relinquishConfirm: MutableState<Boolean>,
    private val onInviteFriends: (List<Int>) -> Unit,
) {
    /**
     * Fills 75% of the available height and applies IME padding so the search fields stay above
     * the keyboard; mode, read on each recomposition, decides which page is drawn.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .imePadding(),
        ) {
            when (mode.value) {
                MemberSheetMode.MEMBERS -> {
                    if (!hasOwner) {
                        // Group without owner: the banner's claim action opens the claim confirmation.
                        val selfIsHuman = selfMember != null && !selfMember.isAi
                        // A viewer who is not in members (selfMember null) or who is an AI still
                        // sees the banner, but without a claim button.
                        NoOwnerBanner(selfIsHuman) { claimConfirm.value = true }
                    }
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        // Header and search stay fixed; only the member rows scroll.
                        // Header: "Group members · N humans" — counts human members only.
                        LText(
                            "群成员 · $humanMemberCount 人",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
                        )
                        // Member search field
                        OutlinedTextField(
                            value = query.value, onValueChange = { query.value = it },
                            placeholder = { LText("搜索名字或邮箱") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            shape = RoundedCornerShape(10.dp),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // weight(1f) gives the list whatever height the fixed header and the footers
                    // leave, so only this part scrolls. memberListState is hoisted into
                    // MembersSheet, so the scroll position is kept across a trip to invite mode
                    // and back.
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = memberListState) {
                        // Header keys start with h and member keys with a, u or n (see memberKey),
                        // so a section title never collides with a member key; stable keys keep
                        // each row tied to its member while the query filters the list.
                        if (entries.isEmpty()) item { MembersEmptyPlaceholder(query) }
                        else items(
                            entries.size,
                            key = { i -> when (val e = entries[i]) {
                                is MemberEntry.Header -> "h" + e.title
                                is MemberEntry.Item -> memberKey(e.member)
                            } },
                        ) { i -> MemberRow(i, entries, onToggleMention, canManageRoles, onSetMemberAdmin, mentions) }
                    }
                    // Footer: invite friend + optionally add your own AI
                    if (canInviteFriends) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Entering invite mode clears the previous search and selection, so
                            // each visit starts empty. Leaving by the back arrow does not clear
                            // them, but the next entry does.
                            TextButton({
                                inviteQuery.value = ""; picked.value = emptySet(); mode.value = MemberSheetMode.INVITE
                            }) { LText("+ 邀请好友进群") }
                            Spacer(Modifier.weight(1f))
                            // canAddMyAi and onAddAi both come from the same myAiToAdd role in
                            // MembersSheet, so the button only shows when there is a role that can
                            // be added.
                            if (canAddMyAi) TextButton(onAddAi) { LText("+ 加我的 AI") }
                        }
                    }
                    // Owner-only footer: transfer ownership / relinquish (confirmed in the modals).
                    if (selfIsOwner) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Clearing transferTarget before opening means the dialog never starts
                            // with a candidate preselected.
                            TextButton({ transferTarget.value = null; transferOpen.value = true }) { LText("转让群主") }
                            // Only raises the flag; the relinquish itself happens in the dialog's
                            // confirm button.
                            TextButton({ relinquishConfirm.value = true }) { LText("放弃群主") }
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                MemberSheetMode.INVITE -> {
                    // Invite-page header: back (left) · title + subtitle (includes counter) · empty right slot
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Returns to the member list without clearing picked or inviteQuery.
                        IconButton({ mode.value = MemberSheetMode.MEMBERS }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                        Column(Modifier.weight(1f)) {
                            LText("邀请好友进群", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The counter is read from picked, so it updates on every toggle.
                            LText(
                                "已在群里的好友不显示 · 已选 ${picked.value.size} 人",
                                fontSize = 10.5.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The invite page has no right-side actions
                    }
                    OutlinedTextField(
                        value = inviteQuery.value, onValueChange = { inviteQuery.value = it },
                        placeholder = { LText("搜索名字或邮箱") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        shape = RoundedCornerShape(10.dp),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Exclude AI friends and accounts already in the group, then filter by the query
                    val inviteFiltered = remember(friends, memberAccountIds, inviteQuery.value) {
                        // The query is trimmed, so whitespace-only input counts as empty and shows
                        // every invitable friend. Example: friends bob, Alice, Helper (kind ai)
                        // and Carol (already in the group) with an empty query give Alice, bob,
                        // sorted case-insensitively.
                        val q = inviteQuery.value.trim()
                        friends
                            .filter { it.kind != "ai" && it.accountId !in memberAccountIds }
                            .filter { f ->
                                q.isEmpty() ||
                                    f.displayLabel.contains(q, ignoreCase = true) ||
                                    f.email.contains(q, ignoreCase = true)
                            }
                            .sortedBy { it.displayLabel.lowercase() }
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        when {
                            // Order matters: the empty friends check runs before the filtered
                            // check, so the no-argument placeholder appears only when the viewer
                            // has no friends at all.
                            friends.isEmpty() -> item { NoFriendsPlaceholder() }
                            inviteFiltered.isEmpty() -> item { NoFriendsPlaceholder(inviteQuery) }
                            else -> items(
                                inviteFiltered.size,
                                key = { i -> inviteFiltered[i].accountId },
                            ) { i ->
                                val f = inviteFiltered[i]; val sel = f.accountId in picked.value
                                // sel is captured at composition; tapping the row toggles the id
                                // the same way the checkbox does, and both paths keep picked a
                                // set, so an id is never held twice.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            picked.value = if (sel) picked.value - f.accountId
                                                           else picked.value + f.accountId
                                        }
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    val title = f.displayLabel
                                    // The avatar is seeded from the label, so a friend keeps the
                                    // same colour as long as the label does not change.
                                    P8Avatar(seedFor(title), initials(title), size = 32.dp, shape = CircleShape)
                                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                        LText(title, fontWeight = FontWeight.SemiBold,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // The email line is skipped when blank, so rows without an
                                        // email stay one line tall.
                                        if (f.email.isNotBlank())
                                            LText(f.email, style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    // Uses the new checked value from the callback rather than
                                    // sel.
                                    Checkbox(
                                        checked = sel,
                                        onCheckedChange = { on ->
                                            picked.value = if (on) picked.value + f.accountId
                                                           else picked.value - f.accountId
                                        },
                                    )
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spacer(Modifier.weight(1f))
                        // The ids are copied before picked is cleared. The sheet then returns to
                        // the member list, and only after that does onInviteFriends run. The
                        // button stays disabled while nothing is picked.
                        TextButton(
                            onClick = {
                                val ids = picked.value.toList()
                                picked.value = emptySet()
                                mode.value = MemberSheetMode.MEMBERS
                                onInviteFriends(ids)
                            },
                            enabled = picked.value.isNotEmpty(),
                        ) {
                            val n = picked.value.size
                            // Example: with three friends picked the label reads 确定 (3).
                            LText(if (n > 0) "确定 ($n)" else "确定")
                        }
                    }
                }
            }
        }
    }
}

/**
 * 群成员面板：成员列表（搜索、@AI、设管理员）、邀请好友 / 加我的 AI，以及认领 / 转让 / 放弃群主的确认框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembersSheet(
    members: List<MemberOut>,
    friends: List<FriendOut>,
    mentions: List<Int>,
    myAiRoles: List<AiRoleOut>,
    onToggleMention: (Int) -> Unit,
    onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
    onInviteFriends: (List<Int>) -> Unit,
    onAddAi: (Int) -> Unit,
    onClaimOwner: () -> Unit,
    onTransferOwner: (Int) -> Unit,
    onRelinquishOwner: () -> Unit,
    onDismiss: () -> Unit,
) {
    // All sheet state is remembered here and shared by reference with the content class and the
    // dialogs, so a flag set by a button inside the sheet is what opens a dialog below.
    val mode = remember { mutableStateOf(MemberSheetMode.MEMBERS) }
    val claimConfirm = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val inviteQuery = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val transferTarget = remember { mutableStateOf<Int?>(null) }
    val transferOpen = remember { mutableStateOf(false) }
    val relinquishConfirm = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // self is null when the viewer is not in members; that hides the invite footer and all owner
    // controls.
    val self = members.firstOrNull { it.isMe }
    // Either owner flag counts; the same value also gates admin management in the member rows.
    val selfIsOwner = self != null && (self.isOwner || self.isOwnerGroup)
    // Picks the first non-preset AI role that no AI member already uses. Example: roles 5
    // (preset), 7 and 9, with an AI member on role 7, yield role 9.
    val myAiToAdd = myAiRoles.firstOrNull { r -> !r.isPreset && members.none { it.isAi && it.aiRoleId == r.id } }
    // Rebuilt only when members or the search text changes.
    val entries = remember(members, query.value) { buildMemberEntries(members, query.value) }
    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a
    // half-height state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        MembersSheetContent(
            hasOwner = hasGroupOwner(members),
            selfMember = self,
            memberListState = listState,
            entries = entries,
            mentions = mentions,
            onToggleMention = onToggleMention,
            canManageRoles = selfIsOwner,
            onSetMemberAdmin = onSetMemberAdmin,
            canInviteFriends = self != null,
            selfIsOwner = selfIsOwner,
            friends = friends,
            memberAccountIds = members.mapNotNull { it.accountId }.toSet(),
            mode = mode,
            claimConfirm = claimConfirm,
            humanMemberCount = members.count { !it.isAi },
            query = query,
            canAddMyAi = myAiToAdd != null,
            onAddAi = { myAiToAdd?.let { onAddAi(it.id) } },
            inviteQuery = inviteQuery,
            picked = picked,
            transferTarget = transferTarget,
            transferOpen = transferOpen,
            relinquishConfirm = relinquishConfirm,
            onInviteFriends = onInviteFriends,
        ).Content()
    }
    // The dialogs are composed beside the sheet, not inside its content, and each shows while its
    // flag is true. Dismissing one by tapping outside or pressing back only clears its flag.
    if (claimConfirm.value) {
        AlertDialog(
            onDismissRequest = { claimConfirm.value = false },
            title = { LText("认领群主？") },
            text = { LText("本群暂无群主，认领后由你管理群成员与公告。") },
            confirmButton = { MembersSheetClaimButton(onClaimOwner, claimConfirm)() },
            dismissButton = { MembersSheetCancelButton(claimConfirm)() },
        )
    }
    // The candidate list writes to the same transferTarget that the owner footer reset to null
    // when it opened this dialog.
    if (transferOpen.value) {
        AlertDialog(
            onDismissRequest = { transferOpen.value = false },
            title = { LText("转让群主") },
            text = { MembersSheetContent(transferCandidates(members), transferTarget) },
            confirmButton = { MembersSheetTransferButton(onTransferOwner, transferTarget, transferOpen) },
            dismissButton = { MembersSheetCloseButton(transferOpen) },
        )
    }
    // Both buttons clear relinquishConfirm; only the confirm button also calls onRelinquishOwner.
    if (relinquishConfirm.value) {
        AlertDialog(
            onDismissRequest = { relinquishConfirm.value = false },
            title = { LText("放弃群主？") },
            text = { LText("放弃后本群暂无群主，群内成员可以认领。") },
            confirmButton = { RelinquishOwnerButton(onRelinquishOwner, relinquishConfirm) },
            dismissButton = { CancelRelinquishButton(relinquishConfirm) },
        )
    }
}

/** 群里是否有群主。 */
internal fun hasGroupOwner(members: List<MemberOut>): Boolean = members.any { it.isOwner || it.isOwnerGroup }

/** 可转让的对象：除自己以外有账号的人类成员，按名字排序。 */
internal fun transferCandidates(members: List<MemberOut>): List<MemberOut> =
    members.filter { !it.isAi && !it.isMe && it.accountId != null }.sortedWith(MembersSheetDisplayNameComparator())

/** 成员分组：群主、管理员、成员、AI 管家、AI，各组按名字排序；query 按名字 / 邮箱 / uid 过滤。 */
internal fun buildMemberEntries(members: List<MemberOut>, query: String): List<MemberEntry> {
    // A blank or whitespace query keeps every member. Otherwise a member stays if the trimmed
    // query occurs, ignoring case, in its name, email or uid; a null email or uid is treated as
    // empty text. Example: query " ali " matches Alice.
    val q = query.trim()
    val shown = members.filter { m ->
        q.isEmpty() || m.displayName.contains(q, ignoreCase = true) ||
            m.email.orEmpty().contains(q, ignoreCase = true) || m.uid.orEmpty().contains(q, ignoreCase = true)
    }
    // Sections use list membership checks, so a human with both owner and admin flags appears only
    // under owners, and a human admin is not repeated under members. Example: owner Alice, admin
    // Bob, member Carol and a plain AI X give eight entries, four headers each followed by its one
    // member.
    val owners = shown.filter { !it.isAi && (it.isOwner || it.isOwnerGroup) }
    val admins = shown.filter { it.isAdminGroup && it !in owners }
    val humans = shown.filter { !it.isAi && it !in owners && it !in admins }
    val managerAis = shown.filter { it.isManagerAi }
    val ais = shown.filter { it.isAi && !it.isManagerAi }
    val out = mutableListOf<MemberEntry>()
    // An empty group adds no header, so the list never shows a title with nothing under it.
    fun section(title: String, list: List<MemberOut>, cmp: Comparator<MemberOut>) {
        if (list.isEmpty()) return
        out.add(MemberEntry.Header(title))
        list.sortedWith(cmp).forEach { out.add(MemberEntry.Item(it)) }
    }
    // The order of these calls is the display order of the sections.
    section("群主", owners, BuildMemberEntriesOwnerComparator())
    section("管理员", admins, BuildMemberEntriesAdminComparator())
    section("成员", humans, BuildMemberEntriesHumanComparator())
    section("AI 管家", managerAis, BuildMemberEntriesManagerAiComparator())
    section("AI", ais, BuildMemberEntriesAiComparator())
    return out
}

/** 成员列表项的 key：AI 用角色 id，人类用账号 id。 */
internal fun memberKey(m: MemberOut): String = when {
    // AI rows are keyed by role id and humans by account id; the prefixes keep an AI with role 3
    // apart from a human with account 3 (a3 versus u3).
    m.isAi && m.aiRoleId != null -> "a" + m.aiRoleId
    m.accountId != null -> "u" + m.accountId
    else -> "n" + m.displayName
}

/**
 * Builds a MembersSheetEntryRow from the shared arguments and invokes it with this item scope and
 * the row index.
 */
@Composable
private fun LazyItemScope.MemberRow(
    index: Int,
    entries: List<MemberEntry>,
    onToggleMention: (Int) -> Unit,
    canManageRoles: Boolean,
    onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
    mentions: List<Int>,
) = MembersSheetEntryRow(entries, onToggleMention, canManageRoles, onSetMemberAdmin, mentions)(this, index)

/**
 * Uses the same 16dp horizontal inset as the member rows, so titles line up with names.
 */
@Composable
internal fun GroupHeader(title: String) {
    LText(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp))
}

/** 一行成员：头像、名字、身份；AI 可 @，群主可设 / 撤销管理员。 */
@Composable
internal fun MemberListRow(
    m: MemberOut,
    mentioned: Boolean,
    onToggleMention: (Int) -> Unit,
    canManageRoles: Boolean,
    onSetMemberAdmin: (MemberOut, Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        P8Avatar(seedFor(m.displayName), initials(m.displayName), size = 32.dp, shape = CircleShape)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(m.displayName, color = colors.onSurface, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows only the first role that matches: owner, then admin, then AI manager, then AI.
            // Humans without a role get no tag.
            val tag = when {
                m.isOwner || m.isOwnerGroup -> "群主"
                m.isAdminGroup -> "管理员"
                m.isManagerAi -> "AI 管家"
                m.isAi -> "AI"
                else -> ""
            }
            // For the viewer, 我 is appended; trim drops the leading space when there is no tag, so
            // a plain member sees just 我 and an owner sees 群主 我.
            if (tag.isNotEmpty() || m.isMe) LText(if (m.isMe) "$tag 我".trim() else tag, color = colors.onSurfaceVariant, fontSize = 10.5.sp)
        }
        // Toggling a mention needs a role id, so AI members without one get no @ button.
        if (m.isAi && m.aiRoleId != null) {
            TextButton({ onToggleMention(m.aiRoleId) }) {
                LText(if (mentioned) "已 @" else "@", color = if (mentioned) colors.primary else colors.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // Only owners get this button, and never for an AI, the viewer or an owner. It passes the
        // inverse of the current admin flag, so the same button both grants and revokes admin.
        if (canManageRoles && !m.isAi && !m.isMe && !m.isOwner && !m.isOwnerGroup) {
            TextButton({ onSetMemberAdmin(m, !m.isAdminGroup) }) { MemberListRowButtonContent(m)(this) }
        }
    }
}

/** 字母头像：底色由 seed 决定。 */
@Composable
internal fun P8Avatar(seed: Int, initials: String, size: Dp, shape: Shape) {
    val palette = listOf(0xFF5B8DEF, 0xFF3DBE8B, 0xFFE0A33B, 0xFFD9637A, 0xFF8C6FE0, 0xFF3BB3C9)
    // floorMod keeps the index in range for negative hash seeds: seed -7 gives index 5, where %
    // would give -1. Initials are drawn at 40% of the avatar size, so 32dp gives 12.8sp.
    Box(
        Modifier.size(size).clip(shape).background(Color(palette[Math.floorMod(seed, palette.size)])),
        contentAlignment = Alignment.Center,
    ) { Text(initials, color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * String.hashCode depends only on the characters, so the same name always maps to the same colour.
 */
internal fun seedFor(text: String): Int = text.hashCode()

/** 头像文字：取前两个字（英文取首字母大写）。 */
internal fun initials(text: String): String {
    val t = text.trim()
    // A blank name shows a question mark instead of empty text.
    if (t.isEmpty()) return "?"
    val words = t.split(' ').filter { it.isNotBlank() }
    // A multi-word ASCII name takes the first letter of its first two words, uppercased (john
    // smith gives JS). Any other name keeps its first two characters as written (anna gives an,
    // 张三丰 gives 张三). Blank pieces are dropped after splitting, so runs of spaces do not produce
    // empty words.
    return if (words.size > 1 && t.all { it.code < 128 }) (words[0].take(1) + words[1].take(1)).uppercase() else t.take(2)
}

@Composable
private fun NoOwnerBanner(selfIsHuman: Boolean, onClaim: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LText("本群暂无群主", fontSize = 12.5.sp, modifier = Modifier.weight(1f))
        // Only a human viewer can claim, so AIs and non-members see the notice alone.
        if (selfIsHuman) TextButton(onClaim) { LText("认领群主", fontSize = 12.5.sp) }
    }
}

@Composable
private fun MembersEmptyPlaceholder(query: MutableState<String>) {
    // A blank query means the group itself is empty; otherwise the filter matched nothing.
    LText(if (query.value.isBlank()) "暂无成员" else "没有匹配的成员", color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(24.dp))
}

@Composable
private fun NoFriendsPlaceholder(inviteQuery: MutableState<String>? = null) {
    // null means the viewer has no friends at all; a blank query means every friend was filtered
    // out by the membership or AI rules; any other query simply matched nothing.
    LText(
        if (inviteQuery == null) "还没有好友" else if (inviteQuery.value.isBlank()) "好友都已在群里" else "没有匹配的好友",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}

internal fun membersSheetPicked(picked: MutableState<Set<Int>>): Set<Int> = picked.value

/**
 * The returned lambda captures sel when it is built, so it toggles relative to the selection state
 * at that moment, not at tap time.
 */
internal fun memberPickAction(sel: Boolean, f: FriendOut, picked: MutableState<Set<Int>>): () -> Unit = {
    picked.value = if (sel) picked.value - f.accountId else picked.value + f.accountId
}

internal fun membersSheetSetTransferTarget(transferTarget: MutableState<Int?>, accountId: Int?) {
    transferTarget.value = accountId
}

internal fun setMembersSheetClaimConfirm(claimConfirm: MutableState<Boolean>, value: Boolean) {
    claimConfirm.value = value
}

/**
 * Drawn in the theme's error colour, unlike the plain cancel label below.
 */
@Composable
internal fun RelinquishConfirmLabel() = LText("放弃群主", color = MaterialTheme.colorScheme.error)

@Composable
internal fun RelinquishCancelLabel() = LText("取消")
